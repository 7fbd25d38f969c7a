/*
 * Exercises the pre-meeting service after logging in a test user: creating, reading, updating,
 * listing, deleting and cancelling meetings, and paged user search. Each helper starts one request
 * and collects the callback's answer into a local list. It then blocks in waitFor until that list
 * is non-empty and returns the first answer, so each request has answered before the next one
 * starts. The list counts hold only if each test starts with no meetings for this user.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingCreateMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingListMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingUpdateMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraUserSearchParams;
import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.evdedex.meeting.agroameetinglibrary.MeetingTestBase;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PreMeetingServiceTest extends MeetingTestBase {
    private IPreMeetingService service;

    /**
     * Runs before every test, so each one starts logged in and holds the pre-meeting service taken
     * after that login.
     */
    @Before
    public void login() {
        initAndLogin("alice");
        service = engine().getPreMeetingService();
    }

    /**
     * Fills only title, type, times and the scheduled flag; the tests rely only on the order of
     * start and end, so 2000 then 1000 is a refused span.
     */
    private static AgoraMeetingCreateMeetingParams meeting(String title, String type, long start, long end, boolean scheduled) {
        AgoraMeetingCreateMeetingParams params = new AgoraMeetingCreateMeetingParams();
        params.setTitle(title);
        params.setType(type);
        params.setStartTime(start);
        params.setEndTime(end);
        params.setScheduled(scheduled);
        return params;
    }

    /**
     * Creates a meeting through IPreMeetingService and answers {code, meetingId, channelId}.
     */
    private String[] create(AgoraMeetingCreateMeetingParams params) {
        List<String[]> answers = new ArrayList<>();
        // The code is turned into a string so it fits the same array as the two ids; callers
        // compare it with "0" or "-12".
        service.createMeeting(params, (code, msg, meetingId, channelId) -> answers.add(new String[]{"" + code, meetingId, channelId}));
        // Waits until the callback has added an answer; if several arrive, only the first is
        // returned.
        waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }

    /**
     * Serves any request whose listener reports just a code and a message: it hands the request a
     * listener that records the code and returns the first one, e.g. call(l ->
     * service.deleteMeeting(id, l)) gives 0 on success.
     */
    private int call(java.util.function.Consumer<IPreMeetingService.IPreMeetingServiceListener> request) {
        List<Integer> codes = new ArrayList<>();
        request.accept((code, msg) -> codes.add(code));
        waitFor(() -> !codes.isEmpty());
        return codes.get(0);
    }

    private List<JsonObject> list(AgoraMeetingListMeetingParams params) {
        List<List<JsonObject>> answers = new ArrayList<>();
        service.listMeeting(params, (code, msg, meetings) -> answers.add(meetings));
        waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }

    /**
     * Checks the code inside the helper so a wrong code fails here, and still returns the meeting,
     * which is null for an unknown channel answering 3001.
     */
    private JsonObject info(String channelId, int expectedCode) {
        List<JsonObject> answers = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        service.infoMeeting(channelId, (code, msg, meeting) -> {
            codes.add(code);
            answers.add(meeting);
        });
        waitFor(() -> !codes.isEmpty());
        assertEquals(expectedCode, (int) codes.get(0));
        return answers.get(0);
    }

    @Test
    public void createsThroughBothServicesAndRefusesABadTimeSpan() {
        // created holds {code, meetingId, channelId}; info looks meetings up by channelId, not by
        // meetingId.
        String[] created = create(meeting("Plan", "normal", 1000, 2000, false));
        assertEquals("0", created[0]);
        assertNotNull(created[1]);
        assertEquals("Plan", info(created[2], 0).get("title").getAsString());

        List<String[]> answers = new ArrayList<>();
        // The same kind of params go through the general meeting service, and the second meeting
        // must get a meetingId different from the first.
        engine().getMeetingService().createMeeting(meeting("Other", "normal", 1000, 2000, false),
                (code, msg, meetingId, channelId) -> answers.add(new String[]{"" + code, meetingId, channelId}));
        waitFor(() -> !answers.isEmpty());
        assertEquals("0", answers.get(0)[0]);
        assertNotEquals(created[1], answers.get(0)[1]);

        // End before start is refused with code -12 and no meetingId.
        String[] refused = create(meeting("Late", "normal", 2000, 1000, false));
        assertEquals("-12", refused[0]);
        assertNull(refused[1]);
    }

    @Test
    public void updateIsSeenThroughInfoAndUnknownMeetingsAreRefused() {
        String[] created = create(meeting("Plan", "normal", 1000, 2000, false));
        // Sets id, title and both times, but only the title and the start time are checked
        // afterwards.
        AgoraMeetingUpdateMeetingParams update = new AgoraMeetingUpdateMeetingParams();
        update.setMeetingId(created[1]);
        update.setTitle("New plan");
        update.setStartTime(3000);
        update.setEndTime(4000);
        assertEquals(0, call(listener -> service.updateMeeting(update, listener)));
        JsonObject meeting = info(created[2], 0);
        assertEquals("New plan", meeting.get("title").getAsString());
        assertEquals(3000, meeting.get("startTime").getAsLong());

        // An unknown channel answers 3001 and a null meeting.
        assertNull(info("no-such-channel", 3001));
        // Reuses the same update object with an unknown id; any non-zero code passes.
        update.setMeetingId("no-such-meeting");
        assertNotEquals(0, call(listener -> service.updateMeeting(update, listener)));
    }

    @Test
    public void listFiltersByTypeStatusDatesAndPages() {
        // A and B are normal and scheduled, C is a webinar and D is not scheduled, so the first
        // filter keeps A and B. A is expected first, being both the earliest start and the first
        // created.
        create(meeting("A", "normal", 1000, 2000, true));
        create(meeting("B", "normal", 5000, 6000, true));
        create(meeting("C", "webinar", 3000, 4000, true));
        create(meeting("D", "normal", 7000, 8000, false));

        AgoraMeetingListMeetingParams params = new AgoraMeetingListMeetingParams();
        params.setScheduled(true);
        params.setType("normal");
        params.setPageSize(10);
        List<JsonObject> normal = list(params);
        assertEquals(2, normal.size());
        assertEquals("A", normal.get(0).get("title").getAsString());

        // Page size 1 and page 2 give B, the second of A and B, so pages count from 1.
        params.setPageSize(1);
        params.setPageNum(2);
        List<JsonObject> page = list(params);
        assertEquals(1, page.size());
        assertEquals("B", page.get(0).get("title").getAsString());

        // Clearing the type lets C match. Dates 2500 to 5500 keep C (3000 to 4000) and B (5000 to
        // 6000) and drop A (1000 to 2000); B stays although it ends after 5500, so a meeting need
        // not lie wholly inside the range.
        params.setType(null);
        params.setPageSize(10);
        params.setPageNum(1);
        params.setStartDate(2500);
        params.setEndDate(5500);
        List<JsonObject> dated = list(params);
        assertEquals(2, dated.size());
        assertEquals("C", dated.get(0).get("title").getAsString());

        // Dates go back to 0 and status becomes finished; no meeting made here has that status, so
        // the list is empty.
        params.setStartDate(0);
        params.setEndDate(0);
        params.setStatus("finished");
        assertEquals(0, list(params).size());
    }

    @Test
    public void deleteRemovesAndCancelKeepsAsCancelled() {
        String[] first = create(meeting("First", "normal", 1000, 2000, true));
        String[] second = create(meeting("Second", "normal", 3000, 4000, true));
        // Both calls answer 0, but afterwards only the cancelled meeting is still listed, with
        // status cancelled, while the deleted one is gone.
        assertEquals(0, call(listener -> service.deleteMeeting(first[1], listener)));
        assertEquals(0, call(listener -> service.cancelMeeting(second[1], listener)));

        AgoraMeetingListMeetingParams params = new AgoraMeetingListMeetingParams();
        params.setScheduled(true);
        List<JsonObject> meetings = list(params);
        assertEquals(1, meetings.size());
        assertEquals(second[1], meetings.get(0).get("meetingId").getAsString());
        assertEquals("cancelled", meetings.get(0).get("status").getAsString());
    }

    @Test
    public void searchesUsersPaged() {
        AgoraUserSearchParams params = new AgoraUserSearchParams();
        // With page size 1, total reports all 2 matches for "o" while the users array holds only
        // the single entry of page 1.
        params.searchText = "o";
        params.pageNum = 1;
        params.pageSize = 1;
        List<JsonObject> answers = new ArrayList<>();
        service.userSearch(params, (code, msg, users) -> answers.add(users));
        waitFor(() -> !answers.isEmpty());
        JsonObject users = answers.get(0);
        assertEquals(2, users.get("total").getAsInt());
        assertEquals(1, users.getAsJsonArray("users").size());
        assertEquals("bob", users.getAsJsonArray("users").get(0).getAsJsonObject().get("userid").getAsString());
    }
}
