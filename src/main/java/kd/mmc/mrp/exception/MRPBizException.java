/*
 * Business exception for MRP errors that passes an ErrorCode, with an optional cause, message
 * arguments or message text, on to KDBizException.
 */
package kd.mmc.mrp.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

public class MRPBizException extends KDBizException {
    private static final long serialVersionUID = -3483120066719303138L;
    @SdkDeprecated
    public MRPBizException(Throwable cause, ErrorCode errorCode){
        super(cause,errorCode);
    }
    @SdkDeprecated
    public MRPBizException(Throwable cause, ErrorCode errorCode,StackTraceElement[] ses){
        super(cause,errorCode);
        // Uses the caller's trace only when the array is non-null and non-empty. Otherwise the
        // trace captured at construction stays, and the same rule holds in the message-text
        // constructor below.
        if(ses!=null&&ses.length>0){
            setStackTrace(ses);
        }
    }
    @SdkDeprecated
    public MRPBizException(ErrorCode errorCode){
        super(errorCode);
    }
    @SdkDeprecated
    public MRPBizException(ErrorCode errorCode, Object... args){
        super(errorCode,args);
    }
    @SdkDeprecated
    public MRPBizException(ErrorCode errorCode,String msg,StackTraceElement[] ses){
        super(errorCode,msg);
        if(ses!=null&&ses.length>0){
            setStackTrace(ses);
        }
    }
    @SdkDeprecated
    public MRPBizException(Throwable cause, ErrorCode errorCode, Object... args){
        super(errorCode,cause,args);
    }
}
