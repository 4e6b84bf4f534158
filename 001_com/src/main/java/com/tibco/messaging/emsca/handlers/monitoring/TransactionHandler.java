/*
 * Commits or rolls back one transaction on a named server in answer to a POST. After the base
 * handling, the user must be allowed to edit, the server name must pass validation, and the query
 * string must hold commit or rollback. It then opens a connection, lists the server's
 * transactions, finds the one matching the route's ref, and applies the action with a 200 reply,
 * or answers 404 if nothing matches. Failures after the connection attempt become HTTP 500, and
 * any opened connection is disconnected in the finally block.
 */
package com.tibco.messaging.emsca.handlers.monitoring;

import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.handlers.BaseHandler;
import com.tibco.messaging.emsca.handlers.Route;
import com.tibco.messaging.emsca.internal.EmsConnection;
import com.tibco.messaging.emsca.internal.EmsConnections;
import com.tibco.messaging.emsca.internal.infoserializer.TransactionInfoSerializer;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.HttpResponseUtil;
import com.tibco.messaging.emsca.util.QueryString;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TransactionInfo;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TransactionHandler extends BaseHandler
{

    public TransactionHandler(GUIServer server)
    {
        super(server);
    }

    @Override
    public void handleRoute(Route route, String userName, HttpServletRequest request, HttpServletResponse response, String expires) throws Exception
    {
        super.handleRoute(route, userName, request, response, expires);

        userCanEditOrFail(userName);
        String server = route.getStringParam("server");
        this.isValidFileSystemResourceNameOrFail(server);

        String ref = route.getStringParam("ref");

        QueryString qs = new QueryString(request);

        // This check runs before any connection is opened, so a request with no action fails with
        // 400 and is not wrapped in the 500 below.
        if(!qs.containsParameter("commit") && !qs.containsParameter("rollback"))
        {
            throw new HttpException(400, "The ''commit'' or ''rollback'' parameter is required for transaction requests.");
        }

        EmsConnection c = null;
        EmsConnections acf = this.server.getBackbone().getConnections();
        try
        {
            c = acf.createConnection(server, userName, acf.getDeploymentListensFor(server));
            TibjmsAdmin admin = c.getTibjmsAdmin();

            TransactionInfo target = null;
            TransactionInfo[] transactions = admin.getTransactions();

            // With no ref in the route the target stays null, and the request ends in the 404
            // reply.
            if(ref != null)
            {
                target = TransactionInfoSerializer.match(ref, transactions);
            }

            if(target != null)
            {
                // Commit wins when both commit and rollback are present.
                if(qs.containsParameter("commit"))
                {
                    admin.commitTransaction(target);

                    String m = "Committed transaction.";
                    HttpResponseUtil.sendResponse(response,
                            HttpServletResponse.SC_OK, m);
                }
                else if(qs.containsParameter("rollback"))
                {
                    admin.rollbackTransaction(target);

                    String m = "Rolled back transaction.";
                    HttpResponseUtil.sendResponse(response,
                            HttpServletResponse.SC_OK, m);
                }
            }
            else
            {
                HttpResponseUtil.sendResponse(response,
                        HttpServletResponse.SC_NOT_FOUND, "Unable to find transaction.");
            }
        }
        catch(Throwable ex)
        {
            // Any Throwable from connecting, the lookup, the action or sending the reply ends
            // here; the verb is commit when that parameter is present, otherwise rollback, so a
            // failed commit reports "Unable to commit transaction because:" followed by the
            // exception message.
            String verb = qs.containsParameter("commit") ? "commit" : "rollback";

            String m = "Unable to {0} transaction because: {1}.";
            m = MessageFormat.format(m, verb, ex.getMessage());

            throw new HttpException(500, m, ex);
        }
        finally
        {
            // c is still null when createConnection threw, so there is nothing to disconnect.
            if(c != null)
                c.disconnect();
        }
    }

    @Override
    public boolean acceptsRequestMethod(String method)
    {
        // Only POST is accepted, since the request changes transaction state.
        return "POST".equals(method);
    }
}
