/*
 * Ignores the constraint value and scans every channel in the model, reporting channel names and
 * addresses that appear more than once across the whole array. Each duplicated name or address
 * gives one error at its second occurrence, with a key path to that entry's channel or address
 * field and an editor URL for the channel; later repeats add nothing. The check fails if any error
 * was added, and a model without channels passes.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;
import com.tibco.messaging.emsca.model.validation.ValidationContext;
import com.tibco.messaging.emsca.util.KeyPath;
import com.tibco.messaging.emsca.util.NameEncoder;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ChannelAddressesAreUnique implements ICustomConstraint {

    @Override
    public boolean validate(CustomConstraint constraint) {
        boolean retVal = true;
        ValidationContext ctx = constraint.getValidationContext();
        EmsServerModel model = ctx.getModel();
        JSONArray channels = model.getChannels();
        if (channels == null) {
            return true;
        }
        Set<String> channelNames = new HashSet<>();
        // The reported sets keep a value seen three times from giving more than one error.
        Set<String> reportedChannelNames = new HashSet<>();

        Set<String> channelAddress = new HashSet<>();
        Set<String> reportedChannelAddress = new HashSet<>();

        // Base path; each error appends the entry index and field name, for example /3/address.
        KeyPath keyPath = new KeyPath(constraint.getDisplayName(), "/channels");

        int max = channels.size();
        for (int i = 0; i < max; i++) {
            JSONObject channel = (JSONObject) channels.get(i);
            String name = (String) channel.get("channel");
            // Entries without a name skip the name check but are still checked by address.
            if (name != null) {
                if (channelNames.contains(name)) {
                    if (!reportedChannelNames.contains(name)) {
                        String message = "The channel name ''{0}'' is defined in channels";
                        message = MessageFormat.format(message, name);
                        String editorUrl = "/gui/ems/" + constraint.getDisplayName() + "/#channels="
                                + NameEncoder.encodeName(name) + "/edit";
                        constraint.addValidationErrorResult(message, editorUrl,
                                new KeyPath(keyPath, "/" + i + "/channel"));
                        reportedChannelNames.add(name);
                        retVal = false;
                    }
                } else {
                    channelNames.add(name);
                }
            }

            // Example: the addresses a, b, a, a give one error on index 2; index 3 is already in
            // the reported set.
            String address = (String) channel.get("address");
            if (address != null) {
                if (channelAddress.contains(address)) {
                    if (!reportedChannelAddress.contains(address)) {
                        String message =
                                "The channel address ''{0}'' is already specified by another channel";
                        message = MessageFormat.format(message, address);
                        // The URL uses this entry's name, not the name of the channel that first
                        // held the address.
                        String editorUrl = "/gui/ems/" + constraint.getDisplayName() + "/#channels="
                                + NameEncoder.encodeName(name) + "/edit";
                        constraint.addValidationErrorResult(message, editorUrl,
                                new KeyPath(keyPath, "/" + i + "/address"));
                        reportedChannelAddress.add(address);
                        retVal = false;
                    }
                } else {
                    channelAddress.add(address);
                }
            }
        }
        return retVal;
    }

}
