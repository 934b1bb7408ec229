// Stand-in for the host platform: an operation that changes nothing.
package kd.bos.service.operation;

public class Donothing extends EntityOperateService {
}
