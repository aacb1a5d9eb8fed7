package com.velmeren.UI.Modules.Settings;

import android.view.View;
import android.widget.ListView;

import com.pax.api.PrintManager;
import com.velmeren.Configuration.Module;
import com.velmeren.R;
import com.velmeren.UI.Modules.Orders.Subpages.TicketDetailsFragment;
import com.velmeren.UI.Modules.Orders.TicketsMasterFragment;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Modules.Register.RegisterTestBase;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PrinterSettingsFragment;

import org.junit.Test;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import stubs.paxterminal.TerminalStandIn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Settings › Printers lists the printers the register reaches: an ESC/POS printer that its search finds on the local
 * network (127.0.0.x here), or the PAX terminal's own printer once the terminal is set up on Settings › PIN pad. Made
 * the default printer on its page, it prints the receipt of a paid sale.
 */
public class PrintersJobTest extends RegisterTestBase {

    /** The seed's company with a PAX merchant. */
    @Override
    protected Path seedFile() throws Exception {
        return seedWithMerchant("PX:Tsys");
    }

    /** A cash sale on the register, its ticket in Orders listing both its taxes, its receipt printed from there. */
    private void printPaidSalesReceipt() {
        openModule(Module.Type.REGISTER, RegisterFragment.class);
        startOrder();
        clickCharge();
        pay("Cash");
        openModule(Module.Type.ORDERS, TicketsMasterFragment.class);
        ((ListView) view(R.id.list_view)).performItemClick(null, 0, 0);
        idle();
        View ticket = find(TicketDetailsFragment.class).getView();   // Shampoo's two taxes, each row on the ticket
        assertNotNull(shownText(ticket, "State tax @ 4.0%"));
        assertNotNull(shownText(ticket, "County tax @ 4.0%"));
        clickNavigationButton(find(TicketDetailsFragment.class).getNavigationFragment(), R.id.navigation_right_container);
        pay(activity().getString(R.string.order_print_customer_copy));   // the actions menu is a list as the tenders' is
    }

    @Test
    public void networkPrinterFoundOnTheLocalNetworkPrintsTheSampleAndAPaidSalesReceipt() throws Exception {
        try (ServerSocket printerSocket = networkPrinterSocket()) {
            openRegister();
            AtomicReference<String> sample = escPosPrinter(printerSocket);
            PrinterSettingsFragment page = makeDefaultPrinter(printerSocket.getInetAddress().getHostAddress());
            page.getView().findViewById(R.id.print_sample_receipt_button).performClick();
            waitUntil(() -> sample.get() != null, 30);

            AtomicReference<String> receipt = escPosPrinter(printerSocket);
            printPaidSalesReceipt();
            waitUntil(() -> receipt.get() != null, 30);
            assertTrue(receipt.get().contains("\u001Dv0"));   // the rendered receipt, a raster image (GS v 0)
        }
    }

    @Test
    public void paxTerminalsPrinterPrintsAPaidSalesReceiptOnceTheTerminalIsSetUp() throws Exception {
        try (TerminalStandIn terminal = TerminalStandIn.start(0, TerminalStandIn.Mode.TCP)) {
            openRegister();
            setUpPaxTerminal(terminal.port());

            int printed = PrintManager.getInstance().getRoll().size();
            makeDefaultPrinter(activity().getString(R.string.printer_built_in));
            printPaidSalesReceipt();
            waitUntil(() -> PrintManager.getInstance().getRoll().size() > printed, 30);
        }
    }
}
