// Stand-in for the host platform's time service interface, handed to the permission filters.
package kd.bos.service;

public interface ITimeService {
}
