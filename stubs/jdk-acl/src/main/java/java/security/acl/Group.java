/*
 * Stand-in for java.security.acl.Group, removed from the JDK in version 14. Put back into java.base at run time
 * with --patch-module java.base=<this module's classes> --add-exports java.base/java.security.acl=ALL-UNNAMED,
 * so that login modules' group principals are seen as groups.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
