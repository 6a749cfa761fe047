/*
 * Checks that MessageMapper rebuilds messages from their toJSON output: the concrete type, serial
 * number, file, URLs, header and direction, with direction judged against the cube id stored
 * through SpUtil. It also covers a history message wrapping two others, a voice clip coming back
 * as a FileMessage, a packet holding only a type mapping to null, and a database Message row whose
 * status and receipt columns show through in the entity it returns.
 */
package cube.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cube.TestSupport;
import cube.data.model.db.Message;
import cube.data.model.mapper.MessageMapper;
import cube.service.CubeEngine;
import cube.service.message.MessageDirection;
import cube.service.message.MessageStatus;
import cube.service.message.MessageType;
import cube.service.message.model.CustomMessage;
import cube.service.message.model.FileMessage;
import cube.service.message.model.HistoryMessage;
import cube.service.message.model.ImageMessage;
import cube.service.message.model.MessageEntity;
import cube.service.message.model.Sender;
import cube.service.message.model.TextMessage;
import cube.utils.SpUtil;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageMapperTest {

    @Test
    public void messagesComeBackFromTheirJsonWithTypeContentAndDirection() throws Exception {
        CubeEngine.getInstance().startup(RuntimeEnvironment.getApplication(), TestSupport.config());
        // The engine is started for its context and its message service is then stopped; only the
        // mappers are exercised below.
        CubeEngine.getInstance().getMessageService().stop();
        // Direction is judged against this id: the image sent by me comes back Sent, the messages
        // from you come back Received, and the session id is the other party, you, in both cases.
        SpUtil.setCubeId("me");

        ImageMessage image = new ImageMessage("you", new File("/data/a.jpg"));
        image.setSender(new Sender("me", "Me"));
        image.setUrl("http://host/a.jpg");
        image.setThumbUrl("http://host/a.jpg?thumb");
        image.setThumb(true);
        CustomMessage custom = new CustomMessage("me", "body");
        custom.setSender(new Sender("you", "You"));
        custom.setHeader("h", "v");
        TextMessage text = new TextMessage("me", "hi");
        text.setSender(new Sender("you", "You"));
        HistoryMessage history = new HistoryMessage(Arrays.asList(text, custom), "you", "me");
        JSONObject voice = new FileMessage(MessageType.VoiceClip, "you", new File("/data/v.amr")).toJSON();

        ImageMessage imageBack = (ImageMessage) MessageMapper.convertToMessageEntity(image.toJSON());
        assertEquals(image.getSerialNumber(), imageBack.getSerialNumber());
        assertEquals(new File("/data/a.jpg"), imageBack.getFile());
        assertEquals("http://host/a.jpg?thumb", imageBack.getThumbUrl());
        // The thumb flag was set to true but reads false after the round trip, while the thumb URL
        // survives.
        assertEquals(false, imageBack.isThumb());
        assertEquals(MessageDirection.Sent, imageBack.getDirection());
        assertEquals("you", Message.sessionIdOf(imageBack));

        MessageEntity customBack = MessageMapper.convertToMessageEntity(custom.toJSON());
        assertEquals(MessageDirection.Received, customBack.getDirection());
        assertEquals("v", customBack.toJSON().getJSONObject("header").getString("h"));
        assertEquals("you", Message.sessionIdOf(customBack));

        // The history message is first reparsed from its string form, so its nested messages array
        // goes through plain JSON text.
        JSONObject historyBack = MessageMapper.convertToMessageEntity(new JSONObject(history.toString())).toJSON();
        assertEquals("hi", historyBack.getJSONArray("messages").getJSONObject(0).getString("content"));
        assertEquals(2, historyBack.getJSONArray("messages").length());
        assertEquals(MessageType.VoiceClip, MessageMapper.convertToMessageEntity(voice).getType());
        assertTrue(MessageMapper.convertToMessageEntity(voice) instanceof FileMessage);
        // A packet holding only a type maps to null rather than throwing.
        assertNull(MessageMapper.convertToMessageEntity(new JSONObject().put("type", "Text")));

        // The row is built as Sending and its columns are then changed; getMessageEntity reflects
        // the row's status and receipted fields, not the values at construction.
        Message row = new Message(text, MessageStatus.Sending.status);
        row.status = MessageStatus.Failed.status;
        row.receipted = true;
        assertEquals(MessageStatus.Failed, row.getMessageEntity().getStatus());
        assertTrue(row.getMessageEntity().isReceipted());
    }
}
