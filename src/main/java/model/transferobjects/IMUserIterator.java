/*
 * Wraps the iterator of the given collection. hasNext and next delegate unchanged, and remove is
 * not supported.
 */
package model.transferobjects;

import java.util.Collection;
import java.util.Iterator;

/**
 * Iterates over a list of users.
 */
public class IMUserIterator implements Iterator<IMUser> {

	private final Iterator<IMUser> users;

	public IMUserIterator(Collection<IMUser> users) {
		this.users = users.iterator();
	}

	@Override
	public boolean hasNext() {
		return users.hasNext();
	}

	@Override
	public IMUser next() {
		return users.next();
	}
}
