/*
 * Answers hierarchy questions over the in-memory group rows, read through GroupBMPUtil's home.
 * Base groups are rows whose baseGroup is TRUE, and sub groups are rows whose parentGroupId equals
 * the asked id. The base group of a group is found by following parentGroupId links. Each call
 * reads fresh copies of the rows, so no state is held between calls.
 */
package model.ejb.session;

import java.util.ArrayList;

import javax.ejb.FinderException;
import javax.naming.NamingException;

import model.interfaces.GroupBMPLocal;
import model.interfaces.GroupBMPUtil;
import model.interfaces.GroupData;
import model.interfaces.GroupPK;

/**
 * Reads the group hierarchy of the DIF DB: base groups, sub groups and the base group above a
 * group.
 */
public class UserGroupSessionLocal {

	/**
	 * The rows of the group table, each as its value object.
	 */
	private static ArrayList<GroupData> allGroups() throws FinderException {
		ArrayList<GroupData> groups = new ArrayList<GroupData>();
		try {
			for (GroupBMPLocal group : GroupBMPUtil.getLocalHome().findAll()) {
				groups.add(group.getData());
			}
		} catch (NamingException e) {
			// A naming failure is rethrown as a FinderException that carries only its message, so
			// callers handle one checked type.
			throw new FinderException(e.getMessage());
		}
		return groups;
	}

	/**
	 * @return the groups marked as base groups
	 */
	public ArrayList<GroupData> getBaseGroups() throws FinderException {
		ArrayList<GroupData> groups = new ArrayList<GroupData>();
		for (GroupData group : allGroups()) {
			// Boolean.TRUE.equals treats a null flag as false, so rows with no flag are not base
			// groups.
			if (Boolean.TRUE.equals(group.getBaseGroup())) {
				groups.add(group);
			}
		}
		return groups;
	}

	/**
	 * Walks up the parents of the group to its base group. A group with no parent stands for its
	 * own base group.
	 * 
	 * @return the id of the base group above groupId
	 */
	public Short getGroupBaseGroup(Short groupId) throws FinderException {
		try {
			// An unknown id makes findByPrimaryKey throw ObjectNotFoundException, a
			// FinderException, which passes through unchanged.
			GroupData group = GroupBMPUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId)).getData();
			// Stops at the first base group or at a row with no parent; for rows 3→2→1 with only 1
			// flagged, starting at 3 returns 1.
			while (!Boolean.TRUE.equals(group.getBaseGroup()) && group.getParentGroupId() != null) {
				group = GroupBMPUtil.getLocalHome().findByPrimaryKey(new GroupPK(group.getParentGroupId())).getData();
			}
			return group.getGroupId();
		} catch (NamingException e) {
			throw new FinderException(e.getMessage());
		}
	}

	/**
	 * @return the groups whose parent is groupId
	 */
	public ArrayList<GroupData> getSubGroupsIncluded(Short groupId) throws FinderException {
		ArrayList<GroupData> groups = new ArrayList<GroupData>();
		for (GroupData group : allGroups()) {
			// groupId must not be null; a row with a null parent never matches.
			if (groupId.equals(group.getParentGroupId())) {
				groups.add(group);
			}
		}
		return groups;
	}
}
