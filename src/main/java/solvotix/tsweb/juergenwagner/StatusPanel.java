package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.ClientSession;

/**
 * The status panel of a session in the browser (RdpSession.panel, read through TunnelHandler's
 * panel methods): a value chosen there, a title and a status line; messages, warnings and errors
 * are shown in the page's alert box.
 */
public final class StatusPanel
{
    private final ClientSession browser;
    private volatile String value = "";
    private volatile String title = "";
    private volatile String status = "";

    public StatusPanel(ClientSession browser)
    {
        this.browser = browser;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value == null ? "" : value;
    }

    public void setTitle(String title)
    {
        this.title = title == null ? "" : title;
    }

    public void setStatus(String status)
    {
        this.status = status == null ? "" : status;
    }

    public void showMessage(String text)
    {
        show(text);
    }

    public void showWarning(String text)
    {
        show("<b>" + text + "</b>");
    }

    public void showError(String text)
    {
        System.out.println("Panel error: " + text);
        show("<b>" + text + "</b>");
    }

    private void show(String html)
    {
        if (browser != null)
        {
            browser.sendScript("W.alertDiv(\"" + html.replace("\\", "\\\\").replace("\"", "\\\"") + "\", false, 10000);", false);
        }
    }
}
