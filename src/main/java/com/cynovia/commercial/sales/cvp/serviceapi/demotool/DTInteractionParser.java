/*
 * Turns an interaction JSON object into a DTInteraction with optional options, animations and play
 * settings, followed by its content entries. Only the type object is strictly required at the top
 * level. Options and contents are linked in both directions: children point back to their parent,
 * and the parent holds the children. Content parsing is delegated to DTInteractionContentParser,
 * and the back-link to this interaction is added here.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.demotool;

import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteraction;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteractionAnimation;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteractionContent;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteractionOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DTInteractionParser {

    public static DTInteraction parseInteraction(JSONObject jsonInteraction) throws JSONException {

        DTInteraction interaction = new DTInteraction();

        // Scalar fields are lenient: a missing id, start or end becomes 0, and a missing filename
        // or extension becomes an empty string.
        interaction.setServerId(jsonInteraction.optInt("id"));
        interaction.setStart(jsonInteraction.optInt("start"));
        interaction.setEnd(jsonInteraction.optInt("end"));
        interaction.setFilename(jsonInteraction.optString("filename"));
        interaction.setExtension(jsonInteraction.optString("extension"));

        // getJSONObject throws when type is absent or not an object, which aborts the whole
        // interaction. The name and id inside it are still optional.
        JSONObject jsonType = jsonInteraction.getJSONObject("type");
        interaction.setType(jsonType.optString("name"));
        interaction.setTypeId(jsonType.optInt("id"));

        // Without an options object, setOptions is never called, so the interaction keeps whatever
        // its constructor set.
        JSONObject jsonOptions = jsonInteraction.optJSONObject("options");
        if (jsonOptions != null) {
            DTInteractionOptions options = new DTInteractionOptions();
            options.setScrub(jsonOptions.optInt("scrub"));
            options.setReverse(jsonOptions.optInt("reverse"));
            options.setDirection(jsonOptions.optInt("direction"));

            ArrayList<DTInteractionAnimation> animations = new ArrayList<DTInteractionAnimation>();
            // The key is the singular "animation". Each entry requires start, end and display, and
            // the list is empty when the key is missing.
            JSONArray jsonAnimations = jsonOptions.optJSONArray("animation");
            if (jsonAnimations != null) {
                for (int t = 0; t < jsonAnimations.length(); t++) {
                    JSONObject jsonAnimation = jsonAnimations.getJSONObject(t);
                    DTInteractionAnimation animation = new DTInteractionAnimation();
                    animation.setStart(jsonAnimation.getInt("start"));
                    animation.setEnd(jsonAnimation.getInt("end"));
                    animation.setDisplay(jsonAnimation.getInt("display"));
                    animation.setOptions(options);
                    animations.add(animation);
                }
            }
            options.setAnimations(animations);

            JSONObject jsonPlayOption = jsonOptions.optJSONObject("play");
            if (jsonPlayOption != null) {

                // The defaults of choice 1 and option 2 apply only when a play object exists but
                // lacks those keys. With no play object, none of these three setters run.
                options.setChoice(jsonPlayOption.optInt("choice", 1));
                options.setOption(jsonPlayOption.optInt("option", 2));
                options.setFrame(jsonPlayOption.optInt("frame"));

            }
            // The options are attached to the interaction only after they are fully built, so the
            // interaction never holds a half-filled options object.
            options.setInteraction(interaction);
            interaction.setOptions(options);
        }

        ArrayList<DTInteractionContent> contents = new ArrayList<DTInteractionContent>();
        JSONArray contentsArray = jsonInteraction.optJSONArray("content");
        if (contentsArray != null) {
            for (int c = 0; c < contentsArray.length(); c++) {
                JSONObject jsonContent = contentsArray.getJSONObject(c);
                // The content parser does not know its parent, so the interaction back-reference
                // must be set here for each entry.
                DTInteractionContent content = DTInteractionContentParser.parseContent(jsonContent);
                content.setInteraction(interaction);
                contents.add(content);
            }
        }
        interaction.setContents(contents);
        return interaction;
    }
}
