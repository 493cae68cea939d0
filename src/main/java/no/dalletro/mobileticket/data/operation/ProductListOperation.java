/*
 * Rebuilds the product table from the full product list, fetched with DataDroid's
 * NetworkConnection and parsed with the context. After parsing, it clears the product rows, runs
 * RRFileUtil's cleanup, and inserts every product in one content-provider batch. A connection
 * failure propagates before anything is cleared. A failed batch is reported through
 * CrashlyticsManager and ends as a DataException.
 */
package no.dalletro.mobileticket.data.operation;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.foxykeep.datadroid.util.DataDroidLog;

import java.util.ArrayList;

import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.factory.ProductListJsonFactory;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.provider.MobileTicketContent;
import no.dalletro.mobileticket.toolbox.CrashlyticsManager;
import no.dalletro.util.RRFileUtil;

public final class ProductListOperation implements RequestService.Operation{
	private static final String logTag = ProductListOperation.class.getSimpleName();

    @Override
    public Bundle execute(final Context context, final Request request) throws ConnectionException, DataException {

        final String urlString = WebServiceConfig.PRODUCT_API_URL;
        final NetworkConnection networkConnection = new NetworkConnection(context, urlString);
        
        networkConnection.setMethod(NetworkConnection.Method.GET);
        DataDroidLog.d(logTag, "url = " + urlString);
        // There is no try, so a ConnectionException leaves the table and files as they were.
        NetworkConnection.ConnectionResult result = networkConnection.execute();

        ArrayList<Product> productList= ProductListJsonFactory.parse(context, result.body);
		// The product rows and files are cleared only after parsing, so a failed parse keeps the
		// products.
		context.getContentResolver().delete(MobileTicketContent.DBproduct.CONTENT_URI, null, null);
    	// The cleanup runs after the delete and before the new rows are inserted, so it happens
    	// even when the list turns out empty.
    	RRFileUtil.cleanUp(context);
        int size = productList.size();
        // An empty list skips the batch and leaves the product table empty.
        if(size > 0){
        	ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        	for(int i = 0; i < size; i++){
        		// Each product supplies its own ContentValues, and every insert targets the
        		// product URI in one batch.
        		operations.add(ContentProviderOperation.newInsert(MobileTicketContent.DBproduct.CONTENT_URI).withValues(productList.get(i).toContentValues()).build());
        	}
        	try {
				// The authority string must match the provider that owns CONTENT_URI, or
				// applyBatch finds no provider.
				context.getContentResolver().applyBatch("no.dalletro.mobileticket.akt.provider.MobileTicketProvider", operations);
			} catch (RemoteException e) {
				// Batch failures are reported and rethrown so the call does not succeed
				// with an empty or partial table.
				CrashlyticsManager.reportThrowable(e);
				throw new DataException();
			} catch (OperationApplicationException e) {
				CrashlyticsManager.reportThrowable(e);
				throw new DataException();
			}
        }

        // Nothing is returned; the products are read through the product content URI.
        return null;

    }


}
