/*
 * Clan data with each null field turned into "", so sameClan can call id().equals without null
 * checks.
 */
package ru.solrovia.maralyschat.api;

public record ClanSnapshot(String id, String name, String tag, String memberRole) {
    public ClanSnapshot {
        id = id == null ? "" : id;
        name = name == null ? "" : name;
        tag = tag == null ? "" : tag;
        memberRole = memberRole == null ? "" : memberRole;
    }
}
