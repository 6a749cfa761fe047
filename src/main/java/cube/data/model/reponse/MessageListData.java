/*
 * Response holder whose data list carries queried messages as untyped objects.
 */
package cube.data.model.reponse;

import java.util.List;

/**
 * 按流水号查询消息的应答。
 */
public class MessageListData {

    public List<Object> data;
}
