package com.tibco.messaging.emsca.internal.client.tool;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * CmdLine parses command line options into properties and
 * picks out the verb to run, along with its arguments.
 */
public class CmdLine {

    private String usageLine;

    private List<Option> options;

    private Verb verb;

    public CmdLine(String usageLine, List<Option> options) {
        if (usageLine == null || options == null) {
            throw new NullPointerException("Arguments cannot be null.");
        }

        this.usageLine = usageLine;
        this.options = options;
    }

    /**
     * Gets the option objects used in this parser.
     *
     * @return List of option objects used during parsing.
     */
    public List<Option> getOptions() {
        return options;
    }

    /**
     * Returns the value of the first option that handles the flag, or that option's default.
     * Returns null when no option handles the flag.
     */
    public Object getValue(String option) {
        for (Option o : options) {
            if (o.handlesFlag(option)) {
                return o.getValue();
            }
        }

        return null;
    }

    public Verb getVerb() {
        return verb;
    }

    /**
     * Only options that have a property name and a non-null value (explicit or default) are
     * copied. A flag given without an argument holds the string "true".
     */
    public Properties getProperties() {
        Properties props = new Properties();

        for (Option o : options) {
            String prop = o.getProperty();
            if (prop != null) {
                String v = (String) o.getValue();
                if (v != null) {
                    props.setProperty(prop, v);
                }
            }
        }

        return props;
    }

    /**
     * Prints usage information for flags and exits.
     */
    public void usage() {
        // Verbs are listed after plain options, so the Commands heading is printed once, just
        // before the first Verb in list order.
        System.out.printf(usageLine + "\n");
        if (options != null) {
            System.out.printf("  Options:\n");
            boolean foundVerb = false;
            for (Option opt : options) {
                if (opt instanceof Verb && !foundVerb) {
                    System.out.printf("  Commands:\n");
                    foundVerb = true;
                }
                System.out.println(opt.usage());
            }
        }

        // parse and configureFlag do not recover after calling usage, so this exit ends the run on
        // any bad argument.
        System.exit(1);
    }

    /**
     * Parses command line arguments.
     *
     * @param argv The command line arguments to parse.
     */
    public void parse(String[] argv) {
        // Options are tried in list order and the first one that handles the argument wins.
        for (int i = 0; i < argv.length; i++) {

            boolean handled = false;
            for (Option o : options) {

                // A verb takes every remaining argument as its data, even ones that look like
                // flags, and ends parsing. Example: "-u bob --lock s1 -f" gives verb Lock with
                // data [s1, -f].
                if (o instanceof Verb && o.handlesFlag(argv[i])) {
                    Verb selected = (Verb) o;
                    List<String> data = new ArrayList();
                    i++;
                    for (int j = i; j < argv.length; j++) {
                        data.add(argv[j]);
                    }
                    selected.setData(data);
                    verb = selected;
                    handled = true;
                    // Moves i to the end so the outer loop stops once the verb is found.
                    i = argv.length;
                    break;

                } else if (o.handlesFlag(argv[i])) {
                    i = configureFlag(o, argv, i);
                    handled = true;
                    break;
                }
            }

            if (!handled) {
                String message = "Unable to parse the following arguments {0}";
                message = MessageFormat.format(message, argv[i]);
                System.err.println(message);
                usage();
            }
        }
    }

    /**
     * Configures the given option from the command line arguments.
     *
     * @param o The option to configure.
     * @param argv The command line arguments to search from.
     * @param i The current index in the array to start searching from.
     * @return i The current index in the array after a successful
     * configuration.
     */
    public int configureFlag(Option o, String[] argv, int i) {
        // An option with an argument consumes the next element. The returned index points at that
        // element, so the i++ in parse steps past it.
        if (o.hasArg()) {
            if (i + 1 < argv.length) {
                i += 1;
                o.setValue(argv[i]);
            } else {
                String message = "Option {0} requires an argument.";
                message = MessageFormat.format(message, argv[i]);
                System.err.println(message);
                usage();
            }
        } else {
            o.setValue("true");
        }
        return i;
    }
}
