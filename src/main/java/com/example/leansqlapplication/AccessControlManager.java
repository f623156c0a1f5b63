/*
 * Keeps an in-memory map from user to table to a set of permissions. Every public method is
 * synchronized on this instance, so grants, revokes, checks and snapshots run one at a time. grant
 * builds missing levels on demand, and revoke removes levels that become empty. canAccess answers
 * false whenever any level is missing. snapshot hands out a deep copy that callers can change
 * freely.
 */
package com.example.leansqlapplication;

import android.os.Build;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AccessControlManager {

    /** User → Table → Set<Permission> */
    private final Map<String, Map<String, Set<Permission>>> graph = new HashMap<>();

    /** Выдать право */
    public synchronized void grant(String user, String table, Permission p) {
        // Below API level N (24) the call records nothing, so on those devices canAccess stays
        // false for the grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            graph.computeIfAbsent(user, u -> new HashMap<>())
                    .computeIfAbsent(table, t -> new HashSet<>())
                    .add(p);
        }
    }

    /** Отозвать право */
    public synchronized void revoke(String user, String table, Permission p) {
        Map<String, Set<Permission>> userTables = graph.get(user);
        if (userTables == null) return;

        Set<Permission> perms = userTables.get(table);
        if (perms == null) return;

        perms.remove(p);
        // Pruning keeps empty sets and empty user maps out of the graph, so a snapshot never lists
        // a user or table that has no rights left.
        if (perms.isEmpty()) userTables.remove(table);
        if (userTables.isEmpty()) graph.remove(user);
    }

    /** Проверить доступ */
    public synchronized boolean canAccess(String user, String table, Permission p) {
        Map<String, Set<Permission>> userTables = graph.get(user);
        if (userTables == null) return false;
        Set<Permission> rights = userTables.get(table);
        return rights != null && rights.contains(p);
    }

    /** Снимок всех прав */
    public synchronized Map<String, Map<String, Set<Permission>>> snapshot() {
        Map<String, Map<String, Set<Permission>>> copy = new HashMap<>();
        for (Map.Entry<String, Map<String, Set<Permission>>> e : graph.entrySet()) {
            Map<String, Set<Permission>> tbl = new HashMap<>();
            for (Map.Entry<String, Set<Permission>> t : e.getValue().entrySet()) {
                // Each set is copied, so later grant or revoke calls on the live graph do not show
                // up in a snapshot already returned.
                tbl.put(t.getKey(), new HashSet<>(t.getValue()));     // глубоко
            }
            copy.put(e.getKey(), tbl);
        }
        return copy;
    }
}
