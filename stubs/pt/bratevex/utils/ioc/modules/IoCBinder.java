/*
 * Stand-in for the framework's IoC container: it records the bindings modules make and gives the
 * host the implementation bound to an interface and id, created once when it is a singleton.
 */
package pt.bratevex.utils.ioc.modules;

import java.util.ArrayList;
import java.util.List;

public class IoCBinder {

	/**
	 * One binding of an interface to an implementation.
	 */
	public static class Binding {

		private final Class<?> boundInterface;
		private String id;
		private final Class<?> implementation;
		private Object instance;
		private boolean singleton;

		private Binding(Class<?> boundInterface, Class<?> implementation) {
			this.boundInterface = boundInterface;
			this.implementation = implementation;
		}

		public void asSingleton() {
			singleton = true;
		}

		public Binding withId(String id) {
			this.id = id;
			return this;
		}
	}

	private final List<Binding> bindings = new ArrayList<Binding>();

	public <T> Binding bind(Class<T> boundInterface, Class<? extends T> implementation) {
		Binding binding = new Binding(boundInterface, implementation);
		bindings.add(binding);
		return binding;
	}

	/**
	 * Gives the implementation bound to the interface under the id: a new object each call, or
	 * the same one for a singleton.
	 */
	public synchronized <T> T getInstance(Class<T> boundInterface, String id) {
		for (Binding binding : bindings) {
			if (binding.boundInterface.equals(boundInterface) && String.valueOf(id).equals(binding.id)) {
				try {
					Object instance = binding.instance != null ? binding.instance
							: binding.implementation.getDeclaredConstructor().newInstance();
					if (binding.singleton) {
						binding.instance = instance;
					}
					return boundInterface.cast(instance);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException("Nothing bound to " + boundInterface.getName() + " with id " + id);
	}
}
