package com.bratebex.listen.model;

import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The in-stream advert's companion panel: an XML list of events (each an element with html,
 * fullscreenhtml, ... children, see EventItem). Observers receive the panel HTML of the newest
 * event as a String: its fullscreenhtml, else its html. No event, or an unreadable answer,
 * reaches them as null or the Exception.
 */
public class EventFeed extends Feed {

    private EventItem eventItem = null;

    @Override
    public void parseData(InputSource inputSource) {
        eventItem = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            Document doc = factory.newDocumentBuilder().parse(inputSource);

            NodeList events = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < events.getLength(); i++) {
                if (events.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                EventItem item = new EventItem();
                item.populate(events.item(i));
                // The newest event wins.
                if (eventItem == null || item.timestamp >= eventItem.timestamp) eventItem = item;
            }
        } catch (Exception e) {
            Log.e("EventFeed: " + e.getMessage());
            setChanged();
            notifyObservers(e);
            return;
        }

        String html = null;
        if (eventItem != null) html = eventItem.fullscreenhtml != null ? eventItem.fullscreenhtml : eventItem.html;

        setChanged();
        notifyObservers(html);
    }
}
