package com.obnoto.fingerprintdesktopclient.pojo;

import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * What identifies a person at attendance: a chip number, or a fingerprint stored as
 * "fingerprintiso:" and a Base64 ISO template. Several rows may hold the same attendanceId.
 */
@Entity
public class AttendanceId {

    @Id
    @GeneratedValue
    private Long id;
    @Column(length = 4096)
    private String attendanceId;
    private String personId;
    private String personName;
    /**
     * The person's tags, separated by commas.
     */
    private String tags;

    protected AttendanceId() {
    }

    public AttendanceId(String attendanceId, String personId, String personName, String tags) {
        this.attendanceId = attendanceId;
        this.personId = personId;
        this.personName = personName;
        this.tags = tags;
    }

    public String getAttendanceId() {
        return attendanceId;
    }

    public String getPersonId() {
        return personId;
    }

    public String getPersonName() {
        return personName;
    }

    public boolean hasTag(String tag) {
        return tags != null && Arrays.asList(tags.split(",")).contains(tag);
    }

}
