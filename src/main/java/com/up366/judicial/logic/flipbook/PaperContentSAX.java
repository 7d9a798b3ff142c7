/*
 * Acts as a SAX handler that turns a document of group elements holding paper elements into a
 * ChaptersBean, with GroupInfo and PaperInfo children and back-references to their parents.
 * startDocument creates a fresh bean. startElement opens the current group or paper, and
 * endElement appends it to its parent's list, so groups and papers keep document order. After
 * parsing, parseChaptersBean moves the collected groups onto a bean the caller already holds.
 */
package com.up366.judicial.logic.flipbook;

import com.up366.judicial.db.model.flipbook.ChaptersBean;
import com.up366.judicial.db.model.flipbook.GroupInfo;
import com.up366.judicial.db.model.flipbook.PaperInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PaperContentSAX extends DefaultHandler {

    private final String ELE_GROUP = "group";
    private final String ELE_PAPER = "paper";
    private final String ATTR_GROUP_IS_TEXT = "isText";
    private final String ATTR_GROUP_NAME = "group_name";
    private final String ATTR_PAPER_NAME = "paper_name";
    private final String ATTR_PAPER_ID = "id";

    private static String IS_TEXT = "1";

    /**
     * These hold the currently open group and paper. A paper element must sit inside a group,
     * because both its start and its end use groupInfo.
     */
    private GroupInfo groupInfo = null;
    private PaperInfo paperInfo = null;
    private ChaptersBean chaptersBean = null;

    public PaperContentSAX() {
    }
    
    /**
     * Call this only after a parse has run, because chaptersBean is created in startDocument. The
     * groups' back-references are moved from the temporary bean to oldChaptersBean.
     */
    public ChaptersBean parseChaptersBean(ChaptersBean oldChaptersBean) {
        oldChaptersBean.setGroupList(chaptersBean.getGroupList());
        for (GroupInfo groupInfo : oldChaptersBean.getGroupList()) {
            groupInfo.setChapterBean(oldChaptersBean);
        }
        return oldChaptersBean;
    }
        
    @Override
    public void startDocument() throws SAXException {
        chaptersBean = new ChaptersBean();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        if (qName.equalsIgnoreCase(ELE_GROUP)) {
            groupInfo = chaptersBean.createGroupInfo();
            groupInfo.setChapterBean(chaptersBean);
            // isText is true only for the value "1" in any case. The attribute must be present,
            // because getValue returns null for a missing one.
            boolean isText = attributes.getValue(ATTR_GROUP_IS_TEXT).equalsIgnoreCase(IS_TEXT);
            groupInfo.setIsText(isText);
            groupInfo.setGroupName(attributes.getValue(ATTR_GROUP_NAME));
        }

        if (qName.equalsIgnoreCase(ELE_PAPER)) {
            paperInfo = groupInfo.createPaperInfo();
            paperInfo.setGroupInfo(groupInfo);
            paperInfo.setPaperId(attributes.getValue(ATTR_PAPER_ID));
            paperInfo.setPaperName(attributes.getValue(ATTR_PAPER_NAME));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (qName.equalsIgnoreCase(ELE_GROUP)) {
            chaptersBean.getGroupList().add(groupInfo);
            groupInfo = null;
        }
        
        if (qName.equalsIgnoreCase(ELE_PAPER)) {
            groupInfo.getPaperList().add(paperInfo);
            paperInfo = null;
        }
    }

    @Override
    public void endDocument() throws SAXException {
    }

}
