/*
 * Base for Runnables whose subclasses write run(): it carries a parameter string, a callback name
 * and a result string. param and callBack are fixed when the object is built, while run can
 * replace the result through setResult.
 */
package veltevia.studio.com.lawweb.service;

public abstract class LocalThread implements Runnable {
    private String param;
    private String callBack;
    private String result;

    public LocalThread(String param, String callBack, String result) {
        this.param = param;
        this.callBack = callBack;
        this.result = result;
    }

    public String getParam() {
        return this.param;
    }

    public String getCallBack() {
        return this.callBack;
    }

    public String getResult() {
        return this.result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
