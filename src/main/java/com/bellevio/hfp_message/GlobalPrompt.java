/*
 * Maps an XML element named gobal, read with the Simple XML framework, onto a prompt holding an
 * id, optional say text and a say_audio value, exposed through plain getters and setters.
 */
package com.bellevio.hfp_message;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "gobal")
public class GlobalPrompt {
    @Attribute(name = "id")
    public String id = "";
    /**
     * Only say is optional; when it is absent the empty-string default stays.
     */
    @Attribute(name = "say", required = false)
    public String sayText = "";
    @Attribute(name = "say_audio")
    public String sayAudio = "";

    public static final String THATS_DONE = "thats_done";
    public static final String NO_MATCH = "no_match";
    public static final String NO_INPUT = "no_input";


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSayText() {
        return sayText;
    }

    public void setSayText(String sayText) {
        this.sayText = sayText;
    }

    public String getSayAudio() {
        return sayAudio;
    }

    public void setSayAudio(String sayAudio) {
        this.sayAudio = sayAudio;
    }
}
