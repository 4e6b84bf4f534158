package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.ValidationResult;
import com.tibco.messaging.emsca.handlers.ValidationReport;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.util.JSONPrettyPrinter;
import com.tibco.messaging.emsca.util.KeyPath;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * A constraint validation engine. This is the primary class which can be used
 * to validate the EMS server model.
 */
public class ConstraintValidator {

    /**
     * The metamodel mirrors the model's shape. A JSON object carrying constraint_type is a
     * constraint; any other JSON object is a nested node.
     */
    private JSONObject metamodel;

    /**
     * Constructs a constraint validator using a constraint metamodel.
     *
     * @param metamodel
     *            The constraint metamodel.
     */
    public ConstraintValidator(JSONObject metamodel) {
        this.metamodel = metamodel;
    }

    /**
     * Validates a JSON model against the metamodel. The result is a list of
     * validation errors which can be converted to a {@link ValidationReport}.
     *
     * @param model
     *            The JSON model.
     * @return A list of validation errors in the model.
     */
    public List<ValidationResult> validate(String displayName, JSONObject model) throws Exception {
        // One context collects the errors of the whole walk and tracks the data node currently
        // being visited.
        ValidationContext context = new ValidationContext(new EmsServerModel(model, displayName));
        // The display name is the root of every key path in the reported errors.
        KeyPath p = new KeyPath(displayName, null);
        gather(p, metamodel, model, context);
        return context.getErrors();
    }

    /**
     * Only a JSON object with constraint_type counts as a constraint. Plain objects are nodes to
     * recurse into, and any other value is ignored.
     */
    public static boolean isConstraint(Object o) {
        if (o instanceof JSONObject) {
            JSONObject jo = (JSONObject) o;
            return jo.containsKey(IConstraint.TYPE_KEY);
        }
        return false;
    }

    /**
     * Iteration is driven by the metamodel. Keys present in the data but absent from the metamodel
     * are never checked.
     */
    public static void gather(KeyPath keypath, JSONObject mm, JSONObject data, ValidationContext context)
            throws Exception {
        if (data == null) {

            // It is possible that the metamodel has more constraints than the
            // model
            // has.
            // this is okay. This is like saying you can put anything there.
            // It is useful when you don't need any other controls over validation
            // Such as to no check for nulls.
            //
            // If you need to do something about nulls, you should use a null
            // constraint.
            return;
        }

        if (mm == null) {
            // In the case where the metamodel is missing (because our validation
            // engine is incomplete to parse the metamodel or the metamodel is
            // malformed), this should be a validation error. It's really a
            // software error, but it should be recoverable to allow the use of
            // the EMS server with an incomplete metamodel.
            String displayName = keypath.getConfigurationName();
            // For now, assume it's a server.
            String url = "/gui/ems/" + displayName + "/#server/overview";
            context.getErrors().add(
                    ValidationResult
                            .error("Unable to validate because the validation model is not available.", url, keypath));
            return;
        }

        // The push is paired with the pop at the end of this method. Both early returns above
        // happen before the push, so the stack stays balanced.
        context.push(data);

        // JSONObject is a raw Map, so the entry cast to Map.Entry<String, Object> is unchecked.
        Set entrySet = mm.entrySet();
        Iterator<Map.Entry<String, Object>> iterator = entrySet.iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();

            String key = entry.getKey();
            // These keys can be other "metadata", not just Constraints.
            if (IConstraint.NODE_REQUIRED.equals(key)) {
                // there is a matching node check on this node and it'll be checked
                // against the current node being processed.
                continue;
            }

            Object o = entry.getValue();
            // v is null when the model lacks the key. The constraint still runs and decides what
            // null means.
            Object v = data.get(key);

            // The child path is built once, so constraint errors and nested errors report the same
            // path.
            KeyPath mp = new KeyPath(keypath, key);
            if (isConstraint(o)) {
                JSONObject spec = (JSONObject) o;
                validate(mp, key, v, spec, context);
            }
            else if (o instanceof JSONObject) {
                JSONObject mmNode = (JSONObject) o;
                // A node_required entry is a constraint on the node itself. It is checked before
                // descending, and the loop above skips it as a child key.
                boolean requiresNode = mmNode.containsKey(IConstraint.NODE_REQUIRED);

                if (requiresNode) {
                    JSONObject nodeConstraint = (JSONObject) mmNode.get(IConstraint.NODE_REQUIRED);
                    // If the node fails, its errors are recorded and its children are not
                    // evaluated.
                    if (!validate(mp, key, v, nodeConstraint, context)) {
                        // don't keep evaluating the mm node.
                        continue;
                    }
                }
                // A non-object value where the metamodel expects a node is reported and not
                // descended into. A null value passes through, and gather returns at once.
                if (v != null && !(v instanceof JSONObject)) {
                    context.getErrors().add(ValidationResult.error(
                            "The property '" + key + "' was expected to be a JSONObject.", null, mp));
                    continue;
                }
                gather(mp, mmNode, (JSONObject) v, context);
            }
            // Lists are not currently supported.
        }
        context.pop();
    }

    /**
     * Creates, initialises and evaluates a single constraint. Results are copied into the context
     * only when isValid returns false.
     */
    public static boolean validate(KeyPath keypath, String key, Object v, JSONObject spec,
            ValidationContext context) {
        IConstraint constraint = IConstraint.FACTORY.create(keypath, key, v, spec);
        boolean isValid = constraint.isValid(context);
        if (!isValid) {
            List<ValidationResult> reports = constraint.getValidationResults();
            context.getErrors().addAll(reports);

        }
        return isValid;
    }

    /**
     * Validates the configuration and writes a validation report to stdout.
     *
     * <pre>
     *
     * Use: -mm on the command line to pass in the metamodel
     *          -d on the command line to pass in the model
     *          The arguments can be in any order.
     * </pre>
     *
     * @param args
     *            A list of arguments containing the metamodel and the
     *            configuration.
     */
    public static void main(String[] args) {

        File data = null;
        File metamodel = null;
        // usage() always exits, so any argument count other than four ends the program here.
        if (args.length != 4) {
            usage();
        }
        // Arguments are read in flag/value pairs. With exactly four arguments, i + 1 is always in
        // range. Unknown flags are skipped.
        for (int i = 0; i < args.length; i += 2) {
            if ("-d".equals(args[i])) {
                data = new File(args[i + 1]);
            }
            else if ("-mm".equals(args[i])) {
                metamodel = new File(args[i + 1]);
            }
        }

        if (data == null) {
            System.err.println("The argument '-d' points was not provided.");
            usage();
        }

        if (data != null && (!data.exists() || !data.canRead())) {
            String m = "The argument to '-d' doesn't exist or is not readable.";
            System.err.println(m);
            usage();
        }

        if (metamodel == null) {
            System.err.println("The argument '-mm' points was not provided.");
            usage();
        }

        if (metamodel != null && (!metamodel.exists() || !metamodel.canRead())) {
            String m = "The argument to '-mm' doesn't exist or is not readable.";
            System.err.println(m);
            usage();
        }

        // load returns null for a missing file, an I/O error, or a top-level JSON value that is
        // not an object.
        JSONObject mm = load(metamodel);
        if (mm == null) {
            System.err.println("The metamodel could not be parsed as JSON.");
            usage();
        }

        JSONObject d = load(data);

        if (d == null) {
            System.err.println("The data file could not  be parsed as JSON");
            usage();
        }

        ConstraintValidator v = new ConstraintValidator(mm);
        try {
            // The data file's name becomes the display name and the root of each key path.
            List<ValidationResult> report = v.validate(data.getName(), d);
            ValidationReport r = new ValidationReport();
            r.setIssues(report);
            System.out.print(JSONPrettyPrinter.prettyPrint(r.toJSONObject(null, false)));

        }
        catch (Exception e) {
            System.err.println("Validation resulted in an exception: " + e.getMessage());
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8. A top-level array or scalar fails
     * the cast, and null is returned.
     */
    private static JSONObject load(File file) {
        JSONObject retVal = null;
        if (file != null && file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int read = -1;
                while ((read = fis.read(buf)) != -1) {
                    bos.write(buf, 0, read);
                }
                String s = new String(bos.toByteArray(), "UTF-8");
                retVal = (JSONObject) JSONValue.parse(s);
            }
            catch (IOException | ClassCastException ex) {
                System.err.println("Error while loading JSON: " + ex.getMessage());
            }
            finally {
                if (fis != null) {
                    try {
                        fis.close();
                    }
                    catch (IOException e) {
                        CentralAdminServer.logger.log(Level.SEVERE, "Exception while closing.", e);
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Prints usage.txt from this class's package and exits with status 1. It never returns.
     */
    private static void usage() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedInputStream bis = null;
        try {
            InputStream is = ConstraintValidator.class.getResourceAsStream("usage.txt");
            if (is == null) {
                System.err.println("Error in the invocation of this program. Unable to find usage.txt");
                System.exit(1);
            }
            bis = new BufferedInputStream(is);
            byte[] buf = new byte[1024];
            int read = -1;
            while ((read = bis.read(buf)) != -1) {
                bos.write(buf, 0, read);
            }
        }
        catch (IOException e) {
            // ignore, print whatever usage text was read.
        }
        finally {
            if (bis != null) {
                try {
                    bis.close();
                }
                catch (IOException e) {
                    // Ignore. unlikely.
                }
            }
        }
        System.out.println(bos.toString());
        System.exit(1);
    }

}
