/*
 * Lets a caller replace an assignment; an unassigned result gets randomly reassigned.
 */
package com.dorrevo.bikerace.abtest;

public interface AssignmentOverride {
    TestAssignment apply(TestAssignment assignment);
}
