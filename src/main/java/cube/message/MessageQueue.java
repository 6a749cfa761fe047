/*
 * First-in, first-out holder of message entities backed by a Vector. Adding, removal, emptiness
 * checks and clearing run under the list's own lock, and dequeue returns null instead of throwing
 * when the queue is empty.
 */
package cube.message;

import cube.service.message.model.MessageEntity;

import java.util.Vector;

public class MessageQueue {

    private final Vector<MessageEntity> entities = new Vector<>();

    public void enqueue(MessageEntity messageEntity) {
        synchronized (entities) {
            entities.add(messageEntity);
        }
    }

    public MessageEntity dequeue() {
        synchronized (entities) {
            return entities.isEmpty() ? null : entities.remove(0);
        }
    }

    public boolean contains(MessageEntity messageEntity) {
        return entities.contains(messageEntity);
    }

    public boolean isEmpty() {
        synchronized (entities) {
            return entities.isEmpty();
        }
    }

    public void clear() {
        synchronized (entities) {
            entities.clear();
        }
    }

}
