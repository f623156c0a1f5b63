/*
 * Checks that AccessControlManager keeps rights per user and per table: a right is found only for
 * the matching user, table and permission, revoking removes it, and an earlier snapshot keeps its
 * contents.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;

public class AccessControlManagerTest extends AppTestBase {

    @Test
    public void grantsAndTakesRightsPerUserAndTable() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        AccessControlManager acm = new AccessControlManager();

        acm.grant("anna", "Orders", Permission.READ);
        acm.grant("anna", "Orders", Permission.WRITE);
        assertTrue(acm.canAccess("anna", "Orders", Permission.READ));
        assertFalse(acm.canAccess("anna", "Products", Permission.READ));
        assertFalse(acm.canAccess("boris", "Orders", Permission.READ));

        Map<String, Map<String, Set<Permission>>> before = acm.snapshot();
        acm.revoke("anna", "Orders", Permission.READ);
        assertFalse(acm.canAccess("anna", "Orders", Permission.READ));
        // The snapshot taken before the revoke still holds both rights, so later changes do not
        // reach it.
        assertEquals(Set.of(Permission.READ, Permission.WRITE), before.get("anna").get("Orders"));

        acm.revoke("anna", "Orders", Permission.WRITE);
        // Revoking the last right leaves the whole snapshot empty, with no empty user or table
        // entry left behind.
        assertTrue(acm.snapshot().isEmpty());
        // Revoking from a user who holds no rights must complete without throwing.
        acm.revoke("boris", "Orders", Permission.READ);
    }
}
