/*
 * Keeps every group row in one process-wide TreeMap behind a single GroupTable, which serves both
 * home interfaces. Homes hand out GroupRow handles that hold only an id and look the row up on
 * each call. A handle therefore reflects later changes and fails once its row is removed. Data is
 * copied in on create and setData and copied out on getData, so callers never share the stored
 * GroupData. All access to the map locks the GroupTable instance.
 */
package model.interfaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.NamingException;

/**
 * Gives the home of the group rows. The DIF DB's group table is kept in memory for the process.
 */
public class GroupUtil {

	/**
	 * The group table: rows by id, each new row taking the next free id, or the id its data holds,
	 * as when a removed row is put back.
	 */
	static final class GroupTable implements GroupLocalHome, GroupBMPLocalHome {

		/**
		 * Sorted by id, so lastKey is the highest id and findAll returns handles in ascending id
		 * order.
		 */
		private final TreeMap<Short, GroupData> rows = new TreeMap<Short, GroupData>();

		@Override
		public synchronized GroupBMPLocal create(GroupBMPData data) {
			GroupData row = copy(data);
			// A new id is one above the highest stored id: with ids 1 and 4 present, the next row
			// gets 5, and an empty table starts at 1. A given id overwrites any row already stored
			// under it.
			if (row.getGroupId() == null) {
				row.setGroupId((short) (rows.isEmpty() ? 1 : rows.lastKey() + 1));
			}
			rows.put(row.getGroupId(), row);
			return new GroupRow(row.getGroupId());
		}

		@Override
		public synchronized Collection<GroupBMPLocal> findAll() {
			Collection<GroupBMPLocal> all = new ArrayList<GroupBMPLocal>();
			for (Short id : rows.keySet()) {
				all.add(new GroupRow(id));
			}
			return all;
		}

		@Override
		public synchronized GroupBMPLocal findByPrimaryKey(GroupPK pk) throws ObjectNotFoundException {
			// Called only for its exception: an unknown id throws ObjectNotFoundException before
			// any handle is made.
			row(pk.getGroupId());
			return new GroupRow(pk.getGroupId());
		}

		private synchronized GroupData row(Short groupId) throws ObjectNotFoundException {
			GroupData row = rows.get(groupId);
			if (row == null) {
				throw new ObjectNotFoundException("No group with id " + groupId);
			}
			return row;
		}
	}

	/**
	 * One row of the group table, read and written through its id.
	 */
	private static final class GroupRow implements GroupBMPLocal {

		private final Short groupId;

		private GroupRow(Short groupId) {
			this.groupId = groupId;
		}

		@Override
		public GroupData getData() {
			return copy(row());
		}

		@Override
		public String getDescription() {
			return row().getDescription();
		}

		@Override
		public String getExternalId() {
			return row().getExternalId();
		}

		@Override
		public Short getGroupId() {
			return groupId;
		}

		@Override
		public Boolean getInternal() {
			return row().getInternal();
		}

		@Override
		public String getName() {
			return row().getName();
		}

		@Override
		public Short getParentGroupId() {
			return row().getParentGroupId();
		}

		@Override
		public void remove() {
			// Locks the same monitor as the synchronized GroupTable methods, so a removal cannot
			// interleave with a create or a find.
			synchronized (TABLE) {
				TABLE.rows.remove(groupId);
			}
		}

		private GroupData row() {
			try {
				return TABLE.row(groupId);
			} catch (ObjectNotFoundException e) {
				throw new EJBException(e);
			}
		}

		@Override
		public void setData(GroupData data) {
			GroupData row = copy(data);
			// The handle's id overrides any id in the passed data, so setData never moves a row to
			// another key.
			row.setGroupId(groupId);
			synchronized (TABLE) {
				TABLE.rows.put(groupId, row);
			}
		}
	}

	static final GroupTable TABLE = new GroupTable();

	private static GroupData copy(GroupData data) {
		GroupData copy = new GroupData();
		copy.setBaseGroup(data.getBaseGroup());
		copy.setDescription(data.getDescription());
		copy.setExternalId(data.getExternalId());
		copy.setGroupId(data.getGroupId());
		copy.setInternal(data.getInternal());
		copy.setName(data.getName());
		copy.setParentGroupId(data.getParentGroupId());
		return copy;
	}

	public static GroupLocalHome getLocalHome() throws NamingException {
		return TABLE;
	}
}
