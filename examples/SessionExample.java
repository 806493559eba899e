/*
 * Example: logs in to the session service named in uu-client.properties, prints the personal role
 * and an access role, and logs out. README.md says how to run it against the session stand-in.
 */

import uu.os.env.ContextProvider;
import uu.os.security.Session;
import uu.os.uri.URI;

public class SessionExample {

    public static void main(String[] args) {

        Session session = ContextProvider.getContext().getBean(Session.class);
        session.login("alice", "secret");
        System.out.println("Personal role: " + session.getPersonalRole());
        System.out.println("Access role in ues:DEMO: " + session.getAccessRole(URI.create("ues:DEMO")));
        session.logout();
        System.out.println("Logged out.");
    }
}
