/*
 * Registers three IdentityManagerModule implementations with the IoC binder, from the
 * activedirectory, openldapdirectory and oracleidirectory packages. Each is tagged with the id of
 * an LDAPUtilsImplementation constant and kept as a singleton.
 */
package modules.identitymanager.ioc;

import modules.identitymanager.interfaces.IdentityManagerModule;

import pt.bratevex.dif.identity.ldap.LDAPUtilsImplementation;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class IdentityLDAPModule implements IIoCModule {
	
	@Override
	public void configure(IoCBinder binder) {
		// All three bindings use the same interface, so the withId tag from AD, OPEN_LDAP or OID
		// is the only thing that tells them apart.
		binder.bind(IdentityManagerModule.class, modules.identitymanager.implementation.activedirectory.IdentityManagerModuleImpl.class).withId(LDAPUtilsImplementation.AD.getIdTag()).asSingleton();
		binder.bind(IdentityManagerModule.class, modules.identitymanager.implementation.openldapdirectory.IdentityManagerModuleImpl.class).withId(LDAPUtilsImplementation.OPEN_LDAP.getIdTag()).asSingleton();
		binder.bind(IdentityManagerModule.class, modules.identitymanager.implementation.oracleidirectory.IdentityManagerModuleImpl.class).withId(LDAPUtilsImplementation.OID.getIdTag()).asSingleton();
	}

}
