package model.interfaces;

/**
 * Value object that creates a group row through GroupBMPLocalHome; it holds the same fields as
 * GroupData.
 */
public class GroupBMPData extends GroupData {
}
