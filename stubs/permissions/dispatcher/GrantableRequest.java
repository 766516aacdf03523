// Stand-in for PermissionsDispatcher's GrantableRequest: a request whose action runs once granted.
package permissions.dispatcher;

public interface GrantableRequest extends PermissionRequest {
    void grant();
}
