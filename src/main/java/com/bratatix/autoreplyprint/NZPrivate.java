package com.bratatix.autoreplyprint;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Memory-buffer ports of autoreplyprint: the bytes the CP_* calls make are kept in memory instead
 * of going to a printer, and can be read back.
 */
public interface NZPrivate extends Library {
    NZPrivate INSTANCE = Native.loadLibrary(AutoReplyPrint.GetLibraryPath_Helper.GetLibraryPath(), NZPrivate.class);

    /**
     * @param buffer_size 最多保存的字节数
     * @return 端口句柄，用 AutoReplyPrint.CP_Port_Close 关闭
     */
    Pointer CP_Port_OpenMemoryBuffer(int buffer_size);

    /**
     * 复制最多 buffer_size 字节
     * @return 缓冲区中的字节数，失败返回-1
     */
    int CP_Port_GetMemoryBufferData(Pointer handle, byte[] buffer, int buffer_size);

    class CP_Port_GetMemoryBufferData_Helper {
        public static byte[] GetMemoryBufferData(Pointer handle)
        {
            int length = INSTANCE.CP_Port_GetMemoryBufferData(handle, null, 0);
            if (length < 0) {
                return null;
            }
            byte[] data = new byte[length];
            INSTANCE.CP_Port_GetMemoryBufferData(handle, data, data.length);
            return data;
        }
    }
}
