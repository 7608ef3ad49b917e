// Stand-in for the host platform's user service.
package kd.bos.servicehelper.user;

import kd.bos.service.IUserService;

public class UserService implements IUserService {
}
