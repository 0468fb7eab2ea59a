/*
 * Request body for creating a group, made of a name, a closed flag and participant ids. toJson
 * turns the integer ids into strings through getParticipants.
 */
package com.aldator.weharley.common.domain;

import com.fasterxml.jackson.databind.JsonNode;
import com.aldator.weharley.common.domain.json.JsonHelper;

import java.util.ArrayList;
import java.util.List;

public class NewGroup {
        String name;
        boolean isClosed;
        List<Integer> participantsId;

                public JsonNode toJson() {
                    JsonHelper j = new JsonHelper()
                            .addString("name", this.getName())
                            .addBoolean("isClosed", this.getIsClosed())
                            .addStringList("participants", this.getParticipants());
                    return j.getJSON();
                }
    public String getName() {
        return name;
    }

    public NewGroup setName(String name) {
        this.name = name;
        return this;
    }
    public boolean getIsClosed() {
        return isClosed;
    }

    public NewGroup setIsClosed(boolean isClosed) {
        this.isClosed = isClosed;
        return this;
    }
    /**
     * Builds a new list on each call, appending ids in order; for example, [7, 12] gives ["7",
     * "12"]. setParticipants must be called first. A null list, or a null id inside it, throws
     * NullPointerException, and toJson fails the same way.
     */
    public List<String> getParticipants() {
            List<String> participantsString = new ArrayList<String>();
            for (Integer id: this.participantsId) {
                participantsString.add(participantsString.size(), id.toString());
            }
        return participantsString;
    }

    public NewGroup setParticipants(List<Integer> participantsId) {
        this.participantsId = participantsId;
        return this;
    }
}
