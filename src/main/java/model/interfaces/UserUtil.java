/*
 * Holds every user row in a process-wide TreeMap behind one UserTable, the only home getLocalHome
 * returns. UserRow handles keep just the id and read or write the map under the table's lock. Data
 * is copied both ways, so stored rows are never shared with callers. Removing a row and then
 * creating it again with its old id puts it back under the same key.
 */
package model.interfaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

import javax.ejb.ObjectNotFoundException;
import javax.naming.NamingException;

/**
 * Gives the home of the user rows. The DIF DB's user table is kept in memory for the process.
 */
public class UserUtil {

	/**
	 * The user table: rows by id, each new row taking the next free id, or the id its data holds,
	 * as when a removed row is put back.
	 */
	private static final class UserTable implements UserLocalHome {

		private final TreeMap<Long, UserData> rows = new TreeMap<Long, UserData>();

		@Override
		public synchronized UserLocal create(UserData data) {
			UserData row = copy(data);
			if (row.getUserId() == null) {
				// The next id is the highest key plus one: with ids 1 and 3 present, the new row
				// gets 4. Removed ids below the top are not reused.
				row.setUserId(rows.isEmpty() ? 1L : rows.lastKey() + 1);
			}
			rows.put(row.getUserId(), row);
			return new UserRow(row.getUserId());
		}

		@Override
		public synchronized Collection<UserLocal> findAll() {
			Collection<UserLocal> all = new ArrayList<UserLocal>();
			for (Long id : rows.keySet()) {
				all.add(new UserRow(id));
			}
			return all;
		}

		@Override
		public synchronized UserLocal findByLoginname(String loginname) throws ObjectNotFoundException {
			// Scans rows in id order and returns the first exact, case-sensitive login match; rows
			// without a login are skipped.
			for (UserData row : rows.values()) {
				if (row.getLoginname() != null && row.getLoginname().equals(loginname)) {
					return new UserRow(row.getUserId());
				}
			}
			throw new ObjectNotFoundException("No user with login " + loginname);
		}

		@Override
		public synchronized UserLocal findByPrimaryKey(UserPK pk) throws ObjectNotFoundException {
			if (!rows.containsKey(pk.getUserId())) {
				throw new ObjectNotFoundException("No user with id " + pk.getUserId());
			}
			return new UserRow(pk.getUserId());
		}
	}

	/**
	 * One row of the user table, read and written through its id.
	 */
	private static final class UserRow implements UserLocal {

		private final Long userId;

		private UserRow(Long userId) {
			this.userId = userId;
		}

		@Override
		public UserData getData() {
			synchronized (TABLE) {
				return copy(TABLE.rows.get(userId));
			}
		}

		@Override
		public void remove() {
			synchronized (TABLE) {
				TABLE.rows.remove(userId);
			}
		}

		@Override
		public void setData(UserData data) {
			UserData row = copy(data);
			// The handle's id overrides the data's id, so the row stays at its key.
			row.setUserId(userId);
			synchronized (TABLE) {
				TABLE.rows.put(userId, row);
			}
		}
	}

	private static final UserTable TABLE = new UserTable();

	private static UserData copy(UserData data) {
		UserData copy = new UserData();
		copy.setEmail(data.getEmail());
		copy.setExternalId(data.getExternalId());
		copy.setLoginname(data.getLoginname());
		copy.setName(data.getName());
		copy.setUserId(data.getUserId());
		return copy;
	}

	public static UserLocalHome getLocalHome() throws NamingException {
		return TABLE;
	}
}
