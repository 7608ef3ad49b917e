// Stand-in for the host platform's user service interface, handed to the permission filters.
package kd.bos.service;

public interface IUserService {
}
