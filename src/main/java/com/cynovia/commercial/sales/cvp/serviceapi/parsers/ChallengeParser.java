/*
 * Builds a Challenge from its JSON object: the "id" field is required, and each integer in the
 * optional "tags" array becomes a ChallengeSegment that points back at the new challenge.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parsers;

import com.cynovia.commercial.sales.cvp.db.models.Challenge;
import com.cynovia.commercial.sales.cvp.db.models.ChallengeSegment;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Methods for obtaining model objects from JSON'a
 *
 */
public final class ChallengeParser {
    public static Challenge parseChallenge(JSONObject jsonChallenge) throws JSONException{
        Challenge challenge = new Challenge();

        challenge.setId(jsonChallenge.getInt("id"));

        // Without "tags" the challenge still gets an empty segment collection, never null.
        Collection<ChallengeSegment> challengeSegments = new ArrayList<>();
        if(jsonChallenge.has("tags")){
            JSONArray jsonChallengeSegments = jsonChallenge.getJSONArray("tags");
            try{
                for (int i=0; i<jsonChallengeSegments.length(); ++i){
                    int tagId = jsonChallengeSegments.getInt(i);
                    challengeSegments.add(new ChallengeSegment(challenge, tagId));
                }
            } catch (JSONException ex){
                // A bad entry inside "tags", such as a non-integer, surfaces as an unchecked
                // RuntimeException, while a missing "id" reaches the caller as the declared
                // JSONException.
                throw new RuntimeException(ex);
            }
        }
        challenge.setChallengeSegments(challengeSegments);

        return challenge;
    }
}
