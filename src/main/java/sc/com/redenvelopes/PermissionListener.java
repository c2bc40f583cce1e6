/*
 * Callbacks for permission request outcomes: a plain grant, the denied list, or the granted list.
 */
package sc.com.redenvelopes;

import java.util.List;

public interface PermissionListener {
    //  授权
    void onGranted();

    //  缺少permission
    void onDenied(List<String> permissions);

    //  授权
    void onGranted(List<String> grantedPermission);
}
