/*
 * Holds the current user in a public field that starts as a User with null id and name, so it is
 * non-null before login.
 */
package cube.service.common.model;

/**
 * 当前会话：登录后持有当前用户。
 */
public class Session {

    public User user = new User(null, null);
}
