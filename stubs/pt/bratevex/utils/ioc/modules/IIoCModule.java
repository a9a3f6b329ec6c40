/*
 * Stand-in for the framework's IoC module contract: a module adds its bindings to the binder.
 */
package pt.bratevex.utils.ioc.modules;

public interface IIoCModule {

	public void configure(IoCBinder binder);
}
