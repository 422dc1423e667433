/*
 * Lists the stages of a user's login: none, in progress, succeeded or failed.
 */
package cube.service.user;

/**
 * 用户状态。
 */
public enum UserState {
    None,
    LoginProgress,
    LoginSucceed,
    LoginFailed
}
