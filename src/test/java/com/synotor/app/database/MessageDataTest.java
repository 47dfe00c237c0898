/*
 * Stores one user's messages from two senders and checks unread counts, the sender list, the
 * content returned first, marking as read and deletion. Saving an existing id is expected to leave
 * a single row.
 */
package com.synotor.app.database;

import static org.junit.Assert.assertEquals;

import com.synotor.app.domain.MessageDom;
import com.synotor.testutil.AppTestBase;

import org.junit.Test;

import java.util.Arrays;

public class MessageDataTest extends AppTestBase {

	private static MessageDom msg(int id, String sender, String content) {
		MessageDom m = new MessageDom();
		m.setUsername("ann");
		m.setId(id);
		m.setSender(sender);
		m.setContent(content);
		return m;
	}

	@Test
	public void readingASendersMessagesClearsOnlyItsUnreadCount() {
		app().setUserName("ann");
		MessageData data = new MessageData(app());
		data.saveMessage(msg(1, "door1", "first"));
		data.saveMessage(msg(2, "door2", "other"));
		data.saveMessage(msg(3, "door1", "second"));
		data.saveMessage(msg(3, "door1", "second")); // same id again: kept once

		// door1 counts 2 because message 3 was saved twice but kept once.
		assertEquals(2, data.getNotReadCount("door1"));
		assertEquals(Arrays.asList("door1", "door2"), data.getSenderList("ann"));
		// The first content returned for door1 is that of message 3, not message 1.
		assertEquals("second", data.getMsgContent("ann", "door1").get(0).getContent());

		data.setMsgHasRead("door1");

		assertEquals(0, data.getNotReadCount("door1"));
		assertEquals(1, data.getNotReadCount("door2"));
		// Deleting door1's messages reports 2 rows removed, after which only door2 is listed.
		assertEquals(2, data.delMessageByReceiver("door1"));
		assertEquals(Arrays.asList("door2"), data.getSenderList("ann"));
	}
}
