// Stand-in for the platform's message of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    /** The primary key of the object the message is about. */
    Object getPkValue();
}
