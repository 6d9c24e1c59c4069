/*
 * Holds one A/B test entry; two entries are equal when name, version and group match, and the
 * trackable flag plays no part in equality, hashing or the text form.
 */
package com.eldatec.libs.abtest;

/** One A/B test as the remote config names it: its name, version and the player's group. */
public class ABTest {
    private String name;
    private int version;
    private String group;
    private boolean trackable;

    /**
     * Leaves every field at its default, so name and group may be null and the version 0.
     */
    public ABTest() {
    }

    public ABTest(String name, int version, String group, boolean trackable) {
        this.name = name;
        this.version = version;
        this.group = group;
        this.trackable = trackable;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getGroup() {
        return group;
    }

    public boolean isTrackable() {
        return trackable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ABTest)) {
            return false;
        }
        ABTest other = (ABTest) o;
        // A null name or group equals only a null in the other entry.
        return version == other.version
                && (name == null ? other.name == null : name.equals(other.name))
                && (group == null ? other.group == null : group.equals(other.group));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal entries hash alike.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + version;
        return 31 * result + (group != null ? group.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Name "intro", version 2 and group "B" print as intro#2#B; a null field prints as null.
        return name + "#" + version + "#" + group;
    }
}
