/*
 * Holds two lists, template names and texts, kept by reference; Reset empties both in place, so
 * other holders see them emptied too.
 */
package com.garbenia.verbox.core.face.chat.main.searchtempls.struct;

import java.util.List;

public class SearchRes {
    public List<String> templsName;
    public List<String> templsText;

    public SearchRes(List<String> templsName, List<String> templsText) {
        this.templsName = templsName;
        this.templsText = templsText;
    }

    public void Reset() {
        templsName.clear();
        templsText.clear();
    }

}
