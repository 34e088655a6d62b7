/*
 * Tests how the analytics namespace handler deals with an incoming analytics action. Each test
 * serialises a protobuf Analytic, pairs it with an integer correlator in MultiTypeArgs, calls
 * handleAnalyticsAction directly, and checks the acknowledgement and what reaches the analytics or
 * insights service mocks. setUp stubs the static service lookup and the threading service before
 * it builds the handler, because the NamespaceHandler constructor reads the threading service and
 * registers listeners on the connector. tearDown closes both static mocks so the next test can
 * open them again.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.metaswitch.max.wispa.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.plugin.wispa.PrepareWISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestAnalyticsNamespaceHandler {

    private AnalyticsNamespaceHandler mHandler;

    @Mock AnalyticsService mAnalyticsService;
    @Mock ConfigurationService mConfigService;
    @Mock ScopedConfigurationService mGlobalConfigService;
    @Mock InsightsService mInsightsService;
    ElectronAPIConnector mConnector;

    @Mock
    SocketIOClient mClient;
    @Mock
    AckRequest mAckSender;

    private MockedStatic<ServiceUtils> serviceUtilsMockedStatic;
    private MockedStatic<WISPAActivator> wispaActivatorMockedStatic;

    /**
     * Built by initDependencies and handed to PrepareWISPAActivator; it holds the config,
     * analytics and insights mocks.
     */
    private ServiceMap serviceMap;

    @SuppressWarnings("unchecked")
    @BeforeEach
    public void setUp() {
        // Runs first so that serviceMap is already populated when it is passed to prepareMocks on
        // the next lines.
        initDependencies();
        serviceUtilsMockedStatic = Mockito.mockStatic(ServiceUtils.class);
        wispaActivatorMockedStatic = PrepareWISPAActivator.prepareMocks(serviceMap);
        // Any ServiceUtils.getService call that takes a callback has that callback invoked at once
        // with mAnalyticsService and then returns null, so the service is delivered synchronously.
        // Reading argument 2 as a typed ServiceCallback is an unchecked cast, hence the annotation
        // on setUp.
        serviceUtilsMockedStatic.when(() -> ServiceUtils.getService(ArgumentMatchers.any(), ArgumentMatchers.any(), ArgumentMatchers.any(ServiceUtils.ServiceCallback.class))).thenAnswer(invocationOnMock -> {
            ServiceUtils.ServiceCallback<AnalyticsService> callback = invocationOnMock.getArgument(2);
            callback.onServiceRegistered(mAnalyticsService);
            return null;
        });

        // This must be stubbed before the handler is constructed, since NamespaceHandler's
        // constructor calls WISPAActivator.getThreadingService(); an unstubbed static mock would
        // return null there.
        wispaActivatorMockedStatic.when(WISPAActivator::getThreadingService).thenReturn(new MockThreadingService());

        // Setting up config service to return the global config service
        Mockito.lenient().when(mConfigService.global()).thenReturn(mGlobalConfigService);

        // Set up client for namespace
        Mockito.lenient().when(mClient.isChannelOpen()).thenReturn(true);

        // Because the connector is a mock, the ensureHasNamespace and addEventListener calls made
        // by the constructor do nothing.
        mConnector = Mockito.mock(ElectronAPIConnector.class);
        mHandler = new AnalyticsNamespaceHandler(mConnector);

    }

    /**
     * Registers the three mocks in a fresh ServiceMap for each test.
     */
    private void initDependencies() {
        serviceMap = new ServiceMap();
        serviceMap.put(mConfigService);
        serviceMap.put(mAnalyticsService);
        serviceMap.put(mInsightsService);
    }

    @AfterEach
    public void tearDown() {
        // Static mocks are bound to the current thread, and a second mockStatic for the same class
        // on that thread fails unless the first was closed, so both are closed after every test.
        serviceUtilsMockedStatic.close();
        wispaActivatorMockedStatic.close();
    }

    /**
     * A known event type with no additional data is expected to be acknowledged and recorded
     * through onEvent with the type alone.
     */
    @Test
    public void testAnalyticWithoutParametersSent() {
        // Arrange
        Analytics.Analytic.Builder analyticAction = Analytics.Analytic.newBuilder();
        analyticAction.setEventType("VIEW_CONTACT_DETAILS");
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        // The serialised message goes at index 0 and the correlator at index 1.
        argsList.add(analyticAction.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // Act
        mHandler.handleAnalyticsAction(mClient, multiTypeArgs, mAckSender);

        // Assert
        Mockito.verify(mAckSender).sendAckData();
        // The event string "VIEW_CONTACT_DETAILS" is expected to reach the analytics service as
        // the enum constant of the same name.
        Mockito.verify(mAnalyticsService).onEvent(AnalyticsEventType.VIEW_CONTACT_DETAILS);
    }

    @Test
    public void testWrongAnalyticsSent() {
        // Arrange
        Analytics.Analytic.Builder analyticAction = Analytics.Analytic.newBuilder();
        analyticAction.setEventType("Some random string");
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(analyticAction.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // Act
        mHandler.handleAnalyticsAction(mClient, multiTypeArgs, mAckSender);

        // Assert
        Mockito.verify(mAckSender).sendAckData();
        // A string that matches no AnalyticsEventType is still acknowledged, but no analytics
        // event of any type is recorded.
        Mockito.verify(mAnalyticsService, Mockito.never()).onEvent(ArgumentMatchers.any(AnalyticsEventType.class));
    }

    @Test
    public void testAnalyticsWithParametersSent() {
        // Arrange
        Analytics.Analytic.Builder analyticAction = Analytics.Analytic.newBuilder();
        analyticAction.setEventType("UNCAUGHT_ELECTRON_EXCEPTION");
        Analytics.AdditionalData additionalData = Analytics.AdditionalData.newBuilder().setKey("Stacktrace").setValue("Here is my stacktrace").build();
        analyticAction.addAdditionalData(additionalData);
        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(analyticAction.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
        // Each AdditionalData entry is expected to be flattened into its key followed by its
        // value, so one entry gives this two-element array, which is passed as onEvent's extra
        // arguments.
        String[] additionalParameters = new String[]{"Stacktrace", "Here is my stacktrace"};

        // Act
        mHandler.handleAnalyticsAction(mClient, multiTypeArgs, mAckSender);

        // Assert
        Mockito.verify(mAckSender).sendAckData();
        Mockito.verify(mAnalyticsService).onEvent(AnalyticsEventType.UNCAUGHT_ELECTRON_EXCEPTION, additionalParameters);
    }

    /**
     * This event is expected to go to the insights service as its name plus a map of properties
     * built from the additional data.
     */
    @Test
    public void testAnalyticsInsightsEvent() {
        // Arrange
        Analytics.Analytic.Builder analyticAction = Analytics.Analytic.newBuilder();
        String eventName = "EVENT_RATE_APP";
        analyticAction.setEventType(eventName);

        // Adding 2 additional data to send to Insights as properties
        Analytics.AdditionalData prop = Analytics.AdditionalData.newBuilder().setKey("User - property").setValue("Non-number value").build();
        Analytics.AdditionalData metric = Analytics.AdditionalData.newBuilder().setKey("User - metric").setValue("123.0").build();
        analyticAction.addAdditionalData(prop);
        analyticAction.addAdditionalData(metric);

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(analyticAction.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        ArgumentCaptor<String> insightEventArgumentCaptor = ArgumentCaptor.forClass(String.class);
        // Captures the properties map so that each key can be checked on its own.
        ArgumentCaptor<Map<String, Object>> propCaptor = ArgumentCaptor.forClass(Map.class);

        // Act
        mHandler.handleAnalyticsAction(mClient, multiTypeArgs, mAckSender);

        // Assert
        Mockito.verify(mInsightsService).logEvent(insightEventArgumentCaptor.capture(), propCaptor.capture());
        Assertions.assertEquals(eventName, insightEventArgumentCaptor.getValue());
        Assertions.assertEquals("Non-number value", propCaptor.getValue().get("User - property"));
        // The numeric-looking value is expected to stay the string "123.0"; it is not turned into
        // a number.
        Assertions.assertEquals("123.0", propCaptor.getValue().get("User - metric"));

    }

    /**
     * Testing that parameters are sent as empty when none are provided.
     */
    @Test
    public void testAnalyticsInsightsEventWithoutParameters() {
        // Arrange
        Analytics.Analytic.Builder analyticAction = Analytics.Analytic.newBuilder();
        String eventName = "EVENT_RATE_APP";
        analyticAction.setEventType(eventName);

        List<Object> argsList = new ArrayList<>();
        int correlator = 1;
        argsList.add(analyticAction.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        ArgumentCaptor<String> insightEventArgumentCaptor = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<Map<String, Object>> propCaptor = ArgumentCaptor.forClass(Map.class);

        // Act
        mHandler.handleAnalyticsAction(mClient, multiTypeArgs, mAckSender);

        // Assert
        Mockito.verify(mInsightsService).logEvent(insightEventArgumentCaptor.capture(), propCaptor.capture());
        Assertions.assertEquals(eventName, insightEventArgumentCaptor.getValue());
        // With no additional data, the properties are expected as an empty map rather than null.
        Assertions.assertEquals(new HashMap<>(), propCaptor.getValue());
    }
}
