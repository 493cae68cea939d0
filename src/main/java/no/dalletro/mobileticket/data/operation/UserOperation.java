/*
 * Logs the user in by sending the credentials with a digest GET to the user endpoint. The JSON
 * reply is parsed into a User by UserJsonFactory, the password from the request is put on that
 * user, and the user is saved with User.saveUser and returned in the Bundle under the user
 * add/edit key. The breadcrumbs sent to CrashlyticsManager record whether fields are present
 * rather than their values. Every failure is reported and then rethrown.
 */
package no.dalletro.mobileticket.data.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import no.dalletro.mobileticket.config.WebServiceConfig;
import no.dalletro.mobileticket.data.factory.UserJsonFactory;
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.mobileticket.exception.RestClientException;
import no.dalletro.mobileticket.network.NetworkDigestConnection;
import no.dalletro.mobileticket.toolbox.CrashlyticsManager;

import org.json.JSONException;

/**
 * Operation used to login user and to put user object in extras
 * 
 */
public class UserOperation implements RequestService.Operation {
	/**
	 * Operation used to login user and to return user object in result
	 * @return Bundle with user object
	 */
	@Override
	public Bundle execute(Context context, Request request) throws DataException, CustomRequestException {
		HashMap<String, String> map = new HashMap<String, String>();
		String userName = request.getString("no.dalletro.mobileticket.extras.userName");
		String userPwd = request.getString("no.dalletro.mobileticket.extras.userPwd");
		// Only a boolean telling whether a user name was given is logged.
		CrashlyticsManager.logTagged(1, UserOperation.class.getSimpleName(), "PARAMS: USR present = " + (userName != null));
		map.put("usr", userName);
		map.put("pwd", userPwd);

		try {
			CrashlyticsManager.logTagged(1, UserOperation.class.getSimpleName(), "USER URL = " + WebServiceConfig.USER_API_URL);
			NetworkDigestConnection.NetworkConnectionResult networkConnectionResult = NetworkDigestConnection.execute(WebServiceConfig.USER_API_URL, NetworkDigestConnection.METHOD_DIGEST_GET, map);
			CrashlyticsManager.logTagged(1, UserOperation.class.getSimpleName(), "RESPONSE received");

			CrashlyticsManager.logWithoutThrow("UserOperation - on Request login result");
			User user = UserJsonFactory.parseUser(networkConnectionResult.body);
			CrashlyticsManager.logTagged(1, UserOperation.class.getSimpleName(), "USER parsed reponse: username present = " + (user.contactPhone != null));
			CrashlyticsManager.logTagged(1, UserOperation.class.getSimpleName(), "USER parsed reponse: email present = " + (user.email != null));
			// The password from the request is copied onto the parsed user, so the saved and
			// returned user carries it.
			user.password = userPwd;

			Bundle b = new Bundle();
			b.putParcelable("no.dalletro.mobileticket.extras.userAddEditData", user);
			//Save user to SharedPreferences
			User.saveUser(context, user);
			return b;
		}catch(IllegalStateException isc) {
			CrashlyticsManager.reportException(isc);
			// Failures of state, transport, URI and JSON parsing all become a DataException with
			// no message after being reported.
			throw new DataException();
		}
		catch(IOException ioex) {
			CrashlyticsManager.reportException(ioex);
			throw new DataException();
		} catch (URISyntaxException ex) {
			CrashlyticsManager.reportException(ex);
			throw new DataException();
		} catch (JSONException e) {
			CrashlyticsManager.reportException(e);
			throw new DataException();
		} catch (RestClientException e) {
			CrashlyticsManager.reportException(e);
			// Server errors are rethrown with the server's error data as the message.
			throw new CustomRequestException(e.getData(), e) {
				private static final long serialVersionUID = 1L;
			};		
		}
	}
}
