package ir.taltavio.shop;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** What a device gives the app and Robolectric lacks: its WebView engine's parts and the print service. */
final class HostShadows {
  private HostShadows() {
  }

  /** The WebView provider serves the ServiceWorkerController that Capacitor's Bridge sets up. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
      };
    }
  }

  /** The engine reports a page as fully loaded when it calls onPageFinished (the tests send only that case). */
  @Implements(WebView.class)
  public static class LoadedWebView extends ShadowWebView {
    @Implementation
    protected int getProgress() {
      return 100;
    }
  }

  /** The print service takes the jobs that the app starts. */
  @Implements(PrintManager.class)
  public static class Printing {
    final List<String> jobNames = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
      jobNames.add(printJobName);
      return null;
    }
  }
}
