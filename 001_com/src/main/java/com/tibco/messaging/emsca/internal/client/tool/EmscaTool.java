/*
 * Runs the command-line tool. main registers the options and commands, and has CmdLine parse the
 * arguments into property values plus one command with its arguments. It then prompts for a
 * missing password and logs in with a client built from the properties. Finally it loads and runs
 * the executor class named by the command's id. Exit status is 1 for an empty or unparseable
 * command line, for help, or for a failed login. It is 2 when the command returns false, has no
 * class, or the server answers with an HTTP error.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.ws.http.HTTPException;

public class EmscaTool {
    
    public static void main(String[] args) throws Exception {
        
        // Order matters here: parse tries entries in list order, and usage prints the plain
        // options first and opens the Commands heading at the first verb.
        List<Option> options = new ArrayList();
        
        // The property name becomes the key in the properties handed to the client. The default
        // applies when the flag is absent, unless a system property of that name is set.
        options.add(new Option("emsca.user.name",      "admin",               "<admin> (default is set to admin)",                true, new String[]{"-u", "--username"}));
        options.add(new Option("emsca.user.password",  null,                  "<password>",                                       true, new String[]{"-p", "--password"}));
        options.add(new Option("emsca.cert.password",  null,                  "<cert_password>",                                  true, new String[]{"-c", "--cert-password"}));
        options.add(new Option("emsca.url",            "http://localhost:8080", "<url> (default is set to http://localhost:8080)", true, new String[]{"-e", "--emsca"}));
        options.add(new Option("emsca.force.overwrite", null, "Remove/Replace without confirmation", false, new String[]{"-f", "--force"}));
        
        // Everything after a command flag is taken as that command's arguments, so options must be
        // given before the command.
        options.add(new Verb("Help",                    "Shows built-in help for the tibemscatool",     false,  "-h", "--help"));
        options.add(new Verb("AddServer",               "<name> <server_listen>",                       true,   "--add-server"));
        options.add(new Verb("BreakLock",               "<name>",                                       true,   "--break-lock"));
        options.add(new Verb("DeleteDeployment",        "<name>",                                       true,   "--delete-deployment"));
        options.add(new Verb("DeleteServer",            "<name>",                                       true,   "--delete-server"));
        options.add(new Verb("DeploymentHistory",       "[server name]",                                true,   "--deployment-history"));
        options.add(new Verb("DeploymentLog",           "<deployment name> <server name>",              true,   "--deployment-log"));
        options.add(new Verb("DeploymentStatus",        "[deployment name]",                            true,   "--deployment-status"));
        options.add(new Verb("Deploy",                  "<deployment name>",                            true,   "--deploy"));
        options.add(new Verb("DuplicateServer",         "<name> <new name>",                            true,   "--duplicate-server"));
        options.add(new Verb("GetServer",               "<name> <output file or '-' for stdout>",       true,   "--get-server"));
        options.add(new Verb("ListServers",             "",                                             false,  "--list"));
        options.add(new Verb("LockOwner",               "<name>",                                       true,   "--lock-owner"));
        options.add(new Verb("Lock",                    "<name>",                                       true,   "--lock"));
        options.add(new Verb("MyLock",                  "<name>",                                       true,   "--my-lock"));
        options.add(new Verb("UpdateServer",            "<name> < file>",                               true,   "--update-server"));
        options.add(new Verb("PruneDeployments",        "<keep count>",                                 true,   "--prune-deployments"));
        options.add(new Verb("PruneFailedDeployments",  "",                                             false,  "--prune-failed-deployments"));
        options.add(new Verb("Redeploy",                "<deployment name>",                            true,   "--redeploy"));
        options.add(new Verb("Refresh",                 "<name>",                                       true,   "--refresh"));
        options.add(new Verb("Shutdown",                "",                                             false,  "--shutdown"));
        options.add(new Verb("TakeLock",                "<name>",                                       true,   "--take-lock"));
        options.add(new Verb("UnlockAll",               "",                                             false,  "--unlock-all"));
        options.add(new Verb("Unlock",                  "<name>",                                       true,   "--unlock"));
        options.add(new Verb("Validate",                "<name>  <output file or '-' for stdout>",      true,   "--validate"));
        
        CmdLine cmdLine = new CmdLine("tibemscatool <options> <cmd> ...", options);
        // parse exits through usage on an unknown argument or on an option missing its value, so
        // reaching the next line means parsing succeeded.
        cmdLine.parse(args);
        
        Verb verb = cmdLine.getVerb();
        
        
        if (verb == null) {
            System.err.println("No command was specified.");
            System.exit(1);
        }
        
        // The id is appended to this package's name below, so it must equal the simple name of an
        // executor class in this package, such as AddServer.
        String id = verb.getVerbId();
        
        // usage exits with status 1, so the help command never reaches login.
        if ("Help".equals(id)) {
            cmdLine.usage();
        }
        
        Properties props = cmdLine.getProperties();
        
        // This runs before the client is created so that a typed password is in the properties the
        // client is built from.
        maybePromptForPassword(props);
        
        EmscaClient client = EmscaClient.createClientFrom(props);

        // A failed login skips the command and exits with status 1.
        if (client.login()) {

            // Each verb id names the executor class in this package.
            String className = EmscaTool.class.getPackage().getName() + "." + id;
            VerbExecutor cmd = null;
            try {
                // The executor classes declare no constructor, so newInstance uses the default
                // no-argument one.
                cmd = (VerbExecutor) Class.forName(className).newInstance();

                boolean ok = cmd.executeVerb(client, verb.getData(), props);
                if (!ok) {
                    System.exit(2);
                }
            } catch (ClassNotFoundException ex) {
                System.err.println(id + " is not implemented!");
                System.exit(2);
            } catch (HTTPException ex) {
                int code = ex.getStatusCode();
                System.err.println(HttpErrorCodes.getErrorMessage(code));
                System.exit(2);
            }
            

        } else {
            System.err.println("Unable to connect.");
            System.exit(1);
        }
    }

    /**
     * Prompts only when neither the flag nor a system property supplied a password and a console
     * is attached. An empty entry leaves the password unset.
     */
    private static void maybePromptForPassword(Properties props) {
        String pass = props.getProperty("emsca.user.password");
        if (pass == null) {
            if (System.console() != null) {
                char[] password = System.console().readPassword("Enter password for %s: ", props.getProperty("emsca.user.name"));
                if (password.length > 0) {
                    props.setProperty("emsca.user.password", new String(password));
                }
            }
        }
    }
}
