package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.MessageHelper;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

/**
 * Class for handling messages sent in the analytics namespace
 */
public class AnalyticsNamespaceHandler extends NamespaceHandler
{
    private static final Logger sLog = Logger.getLogger(AnalyticsNamespaceHandler.class);

    // Namespace our events are sent in
    private static final WISPANamespace NAMESPACE = WISPANamespace.ANALYTICS;

    /**
     * Static, so it is shared by every handler instance; a handler built later sees the service
     * already set by an earlier registration callback.
     */
    private static AnalyticsService sAnalyticsService;

    public AnalyticsNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);

        // Attach a listener for the AnalyticsService that we rely on.
        ServiceUtils.ServiceCallback<AnalyticsService> listener = new ServiceUtils.ServiceCallback<AnalyticsService>()
        {
            /**
             * Called when the service is registered. Stores the analytics service for later
             * use.
             *
             * @param service The AnalyticsService that we registered for
             */
            @Override
            public void onServiceRegistered(AnalyticsService service)
            {
                // The static field is read from the activator rather than taken from the callback
                // argument; canRunActions depends on it being non-null before the queue is drained
                // on the next line.
                sAnalyticsService = WISPAActivator.getAnalyticsService();
                processQueuedActions();
            }
        };

        // Wait for the analytics service to exist.
        ServiceUtils.getService(WISPAActivator.getBundleContext(),
                                AnalyticsService.class,
                                listener);
    }

    /**
     * Checks if the analytics service has been initialized.
     *
     * @return true if the analytics service has been set, false otherwise.
     */
    @Override
    protected boolean canRunActions()
    {
        return sAnalyticsService != null;
    }

    /**
     * Gets the namespace handled by this class.
     *
     * @return Namespace handled by this class.
     */
    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    /**
     * Client specific function to add the event listeners.
     */
    @Override
    public void addWispaEventListeners()
    {
        // Call the base class
        super.addWispaEventListeners();

        // Add listener for the analytics action.
        mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION, this::handleAnalyticsAction);

        sLog.debug("Event listeners added");
    }

    /**
     * Action handler for the analytics namespace.
     */
    @SuppressWarnings("unused")
    public void handleAnalyticsAction(SocketIOClient client,
                                      MultiTypeArgs args,
                                      AckRequest ackSender)
    {
        sLog.entry();
        sLog.wispa("Handle analytics action in message, correlator: " + args.get(1));

        // The ack is sent before the payload is parsed or processed, so the sender gets it even if
        // parsing later fails or the analytics service is not yet available.
        ackSender.sendAckData();

        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.entry();
            Analytics.Analytic analyticAction;
            try
            {
                // Argument 0 is expected to be the wrapped protobuf bytes and argument 1 the
                // correlator that appears in the log lines.
                analyticAction =
                    Analytics.Analytic.parseFrom(MessageHelper.unwrapData((byte[]) args.get(0)));
                sLog.wispa("Process analytics action: ", analyticAction.getEventType(),
                           " ", analyticAction.getAdditionalDataList(),
                           " in message, correlator: ", args.get(1));
            }
            catch (InvalidProtocolBufferException e)
            {
                // A malformed payload is logged and dropped; the ack has already been sent, so the
                // sender is not told of the failure.
                sLog.error("Error parsing analytics action data: " + e);
                sLog.exit();
                return;
            }

            String eventType = analyticAction.getEventType();

            // Every parsed analytic goes to the insights service, including event types that have
            // no AnalyticsEventType constant and are therefore not sent to the analytics service
            // below.
            logAnalyticAsInsightsEvent(eventType, analyticAction);

            AnalyticsEventType event = findAnalyticEvent(eventType);

            if (event != null)
            {
                // Send the event if the String is an enum.
                if (analyticAction.getAdditionalDataCount() == 0)
                {
                    sLog.info("Send analytics event: " + eventType);

                    sAnalyticsService.onEvent(event);
                }
                else
                {
                    List<Analytics.AdditionalData> additionalDataList =
                        analyticAction.getAdditionalDataList();
                    sLog.info("Send analytics event: " + eventType + " with additional data: "
                        + additionalDataList);

                    // The flattened list alternates key then value, e.g. pairs (a,1),(b,2) become
                    // [a, 1, b, 2]; duplicate keys are kept here, unlike the map used for
                    // insights.
                    ArrayList<String> additionalParameterList = new ArrayList<String>();

                    // Convert from List<AdditionalData> to String[]
                    for (Analytics.AdditionalData additionalData : additionalDataList)
                    {
                        additionalParameterList.add(additionalData.getKey());
                        additionalParameterList.add(additionalData.getValue());
                    }

                    sAnalyticsService.onEvent(event, additionalParameterList.toArray(new String[0]));
                }
            }

            sLog.exit();
        });

        // When canRunActions is false the action is left for processQueuedActions, which runs once
        // the analytics service registers, so early analytics are deferred rather than sent to a
        // null service.
        ensureActionRuns("handleAction", processThread);

        sLog.exit();
    }

    /**
     * Function to get an analytic event which is of enum type.
     *
     * @param event - String type event to be converted to the enum.
     * @return Returns an enum of type, AnalyticsEventType, from the given String event
     */
    public AnalyticsEventType findAnalyticEvent(String event)
    {
        try
        {
            // valueOf matches the constant name exactly, including case; a null name throws and is
            // handled the same way as an unknown name.
            return AnalyticsEventType.valueOf(event);
        }
        catch (Exception e)
        {
            sLog.info("Was not able to find an analytic event named " + event);
            return null;
        }
    }


    /**
     * Logging of protocol buffer messages sent to the Electron application
     * server is not implemented for the analytics namespace, so this only
     * logs an error.
     *
     * @param event The action of the message
     * @param data The message data
     */

    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        sLog.error("Analytics namespace hasn't implemented logging for messages to Electron");
    }

    /**
     * Logs the analytic to the insights service, with its additional data as
     * event properties.
     */
    private void logAnalyticAsInsightsEvent(String eventType, Analytics.Analytic analytic)
    {
        Map<String, Object> properties = new HashMap<>();
        List<Analytics.AdditionalData> additionalDataList = analytic.getAdditionalDataList();

        for (Analytics.AdditionalData pair : additionalDataList)
        {
            // A repeated key overwrites the earlier value, so only the last value for each key
            // reaches the insights service.
            properties.put(pair.getKey(), pair.getValue());
        }

        WISPAActivator.getInsightsService().logEvent(eventType, properties);
    }
}
