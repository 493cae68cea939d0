/*
 * Runs a request of type 17 through ServerRequests and checks the Vehicle list left in the result
 * bundle. It checks the list size, the first vehicle's id and position, and that its time is close
 * to the test's own clock.
 */
package no.dalletro.mobileticket.data.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.foxykeep.datadroid.requestmanager.Request;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.model.Vehicle;
import no.dalletro.testsupport.ServerRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SagaVehiclesXmlFactoryTest {

    @Test
    public void vehiclePositionsArriveWithTheirPlaceAndTime() {
        ArrayList<Vehicle> vehicles = ServerRequests.run(new Request(17)).data
                .getParcelableArrayList("no.dalletro.mobileticket.extras.saga_result");
        assertEquals(2, vehicles.size());
        assertEquals("1001", vehicles.get(0).id);
        assertTrue(vehicles.get(0).latitude > 58 && vehicles.get(0).longitude > 7);
        // Passes only when the vehicle's time is within 60000 ms of now in either direction,
        // because Math.abs also covers times ahead of the clock.
        assertTrue(Math.abs(System.currentTimeMillis() - vehicles.get(0).time) < 60000);
    }
}
