// Stand-in for the DL pay SDK (com.mtdl.dlpaysdk): the result callback; resultCode is numeric text
// ("0" paid, "1" cancelled, "2" pending, "-1" failed).
package com.mtdl.dlpaysdk.callback;

public interface DLCallBack {
    void dlPayResult(String resultCode, String resultInfo);
}
