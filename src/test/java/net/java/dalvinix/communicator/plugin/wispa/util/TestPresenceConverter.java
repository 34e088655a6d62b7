/*
 * Checks how PresenceConverter maps numeric status IDs and GlobalStatusEnum values onto protobuf
 * presence states. Before each test, a ServiceMap holding a Mockito mock of
 * ResourceManagementService is passed to PrepareProtocolProviderActivator.prepareMocks. That call
 * returns a static mock of ProtocolProviderActivator, which is kept in a field so the teardown can
 * close it once the assertions have run.
 */
package net.java.dalvinix.communicator.plugin.wispa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.metaswitch.max.wispa.Presence;

import net.java.dalvinix.communicator.impl.unittest.PrepareProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusEnum;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestPresenceConverter
{

  /**
   * JUnit Jupiter creates a fresh test instance per test method by default, so each test starts
   * with an empty map.
   */
  ServiceMap serviceMap = new ServiceMap();
  @Mock ResourceManagementService mResources;
  MockedStatic<ProtocolProviderActivator> protocolProviderActivatorMockedStatic;

  @BeforeEach
  public void setup()
  {
    // The mock is added before the map is handed to prepareMocks, so the map already holds it when
    // prepareMocks receives it.
    serviceMap.put(mResources);
    protocolProviderActivatorMockedStatic = PrepareProtocolProviderActivator.prepareMocks(serviceMap);
  }

  @AfterEach
  public void after() {
    // A Mockito static mock stays registered on its thread until closed. Without this, the next
    // setup's prepareMocks call could fail to register another static mock for the same class.
    protocolProviderActivatorMockedStatic.close();
  }

  /*
   * Test conversion of a numeric status ID to a protobuf presence state
   */
  @Test
  public void testConvertToProtobuf()
  {
    // Several IDs can collapse into one state: 65 and 85 both give ONLINE, as 40 and 37 both give
    // AWAY below.
    assertEquals(Presence.PresenceState.ONLINE, PresenceConverter.convertToProtobuf(65));
    assertEquals(Presence.PresenceState.ONLINE, PresenceConverter.convertToProtobuf(85));
    // In adjacent ID pairs the lower ID gives the _LSM state and the higher gives the plain one:
    // 46/47, 28/29, 0/1 and 32/33.
    assertEquals(Presence.PresenceState.AVAILABLE_FOR_CALLS_LSM, PresenceConverter.convertToProtobuf(46));
    assertEquals(Presence.PresenceState.AVAILABLE_FOR_CALLS, PresenceConverter.convertToProtobuf(47));
    assertEquals(Presence.PresenceState.AWAY, PresenceConverter.convertToProtobuf(40));
    assertEquals(Presence.PresenceState.AWAY, PresenceConverter.convertToProtobuf(37));
    assertEquals(Presence.PresenceState.BUSY, PresenceConverter.convertToProtobuf(31));
    assertEquals(Presence.PresenceState.DO_NOT_DISTURB_LSM, PresenceConverter.convertToProtobuf(28));
    assertEquals(Presence.PresenceState.DO_NOT_DISTURB, PresenceConverter.convertToProtobuf(29));
    assertEquals(Presence.PresenceState.IN_A_MEETING, PresenceConverter.convertToProtobuf(35));
    assertEquals(Presence.PresenceState.OFFLINE_LSM, PresenceConverter.convertToProtobuf(0));
    assertEquals(Presence.PresenceState.OFFLINE, PresenceConverter.convertToProtobuf(1));
    assertEquals(Presence.PresenceState.IN_A_CALL_LSM, PresenceConverter.convertToProtobuf(32));
    assertEquals(Presence.PresenceState.IN_A_CALL, PresenceConverter.convertToProtobuf(33));
    // ID 2 is mapped explicitly to UNKNOWN, while an ID with no mapping, such as 9999, falls
    // through to UNRECOGNIZED.
    assertEquals(Presence.PresenceState.UNKNOWN, PresenceConverter.convertToProtobuf(2));
    assertEquals(Presence.PresenceState.UNRECOGNIZED, PresenceConverter.convertToProtobuf(9999));
  }


  /*
   * Test conversion of a global status to a protobuf presence state
   */
  @Test
  public void testConvertFromGlobal()
  {
    assertEquals(Presence.PresenceState.ONLINE, PresenceConverter.convertFromGlobalStatusEnum(GlobalStatusEnum.ONLINE));
    assertEquals(Presence.PresenceState.AWAY, PresenceConverter.convertFromGlobalStatusEnum(GlobalStatusEnum.AWAY));
    assertEquals(Presence.PresenceState.BUSY, PresenceConverter.convertFromGlobalStatusEnum(GlobalStatusEnum.BUSY));
    assertEquals(Presence.PresenceState.DO_NOT_DISTURB, PresenceConverter.convertFromGlobalStatusEnum(GlobalStatusEnum.DO_NOT_DISTURB));
    assertEquals(Presence.PresenceState.IN_A_MEETING, PresenceConverter.convertFromGlobalStatusEnum(GlobalStatusEnum.IN_A_MEETING));
    // The names differ here, since ON_THE_PHONE is expected to become IN_A_CALL.
    assertEquals(Presence.PresenceState.IN_A_CALL, PresenceConverter.convertFromGlobalStatusEnum(GlobalStatusEnum.ON_THE_PHONE));
    assertEquals(Presence.PresenceState.OFFLINE, PresenceConverter.convertFromGlobalStatusEnum(GlobalStatusEnum.OFFLINE));
    assertEquals(Presence.PresenceState.UNKNOWN, PresenceConverter.convertFromGlobalStatusEnum(GlobalStatusEnum.UNKNOWN));
    // FREE_FOR_CHAT has no matching presence state, so it is expected to give UNRECOGNIZED rather
    // than UNKNOWN.
    assertEquals(Presence.PresenceState.UNRECOGNIZED, PresenceConverter.convertFromGlobalStatusEnum(GlobalStatusEnum.FREE_FOR_CHAT));
  }

}
