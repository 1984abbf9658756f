/*
 * Integration tests that start the whole service on a random port and call /logic/{name} over
 * HTTP, checking what logics receive and what they answer. Before every test, createTables
 * rebuilds t_user on the default data source and t_second on the one named second. That way each
 * test starts from the same seeded rows, whatever earlier tests changed.
 */
package com.af.v4.system.restful.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.restful.config.SystemConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * 通过运行中的服务调用Logic：参数、返回形式、注册表、SQL、数据源、Redis与远程调用
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class LogicControllerTest {
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private DynamicDataSource dataSource;
    @Autowired
    private StringRedisTemplate redisTemplate;
    @Autowired
    private SystemConfig systemConfig;

    /**
     * Built on the routing data source, so which database it touches depends on the name set for
     * the current thread.
     */
    private JdbcTemplate jdbc;

    @BeforeEach
    void createTables() {
        jdbc = new JdbcTemplate(dataSource);
        jdbc.execute("drop table if exists t_user");
        jdbc.execute("create table t_user (id int primary key, name varchar(20), amount decimal(10, 2), created datetime)");
        for (Object[] row : new Object[][]{{1, "a", "10.00"}, {2, "b", "2.50"}, {3, "c", "7.50"}}) {
            jdbc.update("insert into t_user values (?, ?, ?, '2024-01-02 03:04:05')", row);
        }
        // Routes this thread's connections to the data source named second. The finally block
        // clears the name so later statements on this thread return to the default.
        DynamicDataSource.setDataSource("second");
        try {
            jdbc.execute("drop table if exists t_second");
            jdbc.execute("create table t_second (name varchar(20))");
            jdbc.update("insert into t_second values (?)", "only-second");
        } finally {
            DynamicDataSource.clearDataSource();
        }
    }

    private ResponseEntity<String> post(String logic, String body, MediaType type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(type);
        return rest.postForEntity("/logic/" + logic, new HttpEntity<>(body, headers), String.class);
    }

    /**
     * Parses the body whatever the HTTP status, so failures come back as an object holding
     * message.
     */
    private JSONObject run(String logic, String data) {
        return new JSONObject(post(logic, "{\"data\": " + data + "}", MediaType.APPLICATION_JSON).getBody());
    }

    @Test
    void logicSeesItsParameters() {
        JSONObject data = run("echo", "{\"x\": 1}").getJSONObject("data");
        assertEquals(1, data.getInt("x"));
        // standardData holds the raw request body as a string, so it is parsed again to reach
        // data.x.
        assertEquals(1, new JSONObject(data.getString("standardData")).getJSONObject("data").getInt("x"));

        // A text/plain body arrives as str, and header names reach the logic in lower case.
        data = new JSONObject(post("echo", "hello", MediaType.TEXT_PLAIN).getBody()).getJSONObject("data");
        assertEquals("hello", data.getString("str"));
        assertEquals("text/plain", data.getJSONObject("header").getString("content-type"));

        data = new JSONObject(rest.getForObject("/logic/echo?a=1", String.class)).getJSONObject("data");
        // Query parameters arrive as arrays of strings, so a=1 gives ["1"].
        assertEquals("1", data.getJSONArray("a").getString(0));

        assertEquals("<a>1</a>", run("callXml", "{}").getJSONObject("data").getString("xml"));
    }

    @Test
    void answerFormsOfALogic() {
        // Status 200 becomes code 200 with its data. Status 400 with msg becomes code 400 and that
        // msg, whether the status is the number or the string "400".
        JSONObject ok = run("answer", "{\"answer\": {\"status\": 200, \"data\": [1, 2]}}");
        assertEquals(200, ok.getInt("code"));
        assertEquals(2, ok.getJSONArray("data").getInt(1));

        JSONObject fail = run("answer", "{\"answer\": {\"status\": 400, \"msg\": \"m\"}}");
        assertEquals(400, fail.getInt("code"));
        assertEquals("m", fail.getString("msg"));
        assertEquals(400, run("answer", "{\"answer\": {\"status\": \"400\", \"msg\": \"m\"}}").getInt("code"));

        // An answer with header and content sets those HTTP headers and returns content as data.
        ResponseEntity<String> withHeader = post("answer", "{\"data\": {\"answer\": {\"header\": {\"X-Logic\": \"yes\"}, \"content\": {\"k\": 1}}}}",
                MediaType.APPLICATION_JSON);
        assertEquals("yes", withHeader.getHeaders().getFirst("X-Logic"));
        assertEquals(1, new JSONObject(withHeader.getBody()).getJSONObject("data").getInt("k"));

        assertEquals("hi", run("answer", "{\"answer\": \"hi\"}").getJSONObject("data").getString("value"));
    }

    @Test
    void unregisteredNamesAreRefused() {
        // An unregistered logic name answers HTTP 500 with the name in message. An unregistered
        // SQL name used by a registered logic is also reported through message.
        ResponseEntity<String> logic = post("nope", "{}", MediaType.APPLICATION_JSON);
        assertEquals(500, logic.getStatusCodeValue());
        assertEquals("业务逻辑未找到: nope", new JSONObject(logic.getBody()).getString("message"));

        assertEquals("sql语句未注册！nosuch", run("total", "{\"name\": \"nosuch\"}").getString("message"));
    }

    @Test
    void pluginIsOneInstanceReachedByAlias() {
        // The second call sees 2 because PluginMapper builds one plugin instance at startup and
        // every request reaches that same object.
        assertEquals("1", run("plugin", "{}").getJSONObject("data").getString("value"));
        assertEquals("2", run("plugin", "{}").getJSONObject("data").getString("value"));
    }

    @Test
    void clearAllRereadsEditedLogic() throws Exception {
        // getFile works only while test resources are unpacked on disk. finally restores the file
        // and calls clearall again, so later tests do not see v2.
        Path file = new ClassPathResource("logics/editable.logic").getFile().toPath();
        String original = Files.readString(file);
        try {
            assertEquals("v1", run("editable", "{}").getJSONObject("data").getString("value"));
            Files.writeString(file, "{'v2'}", StandardCharsets.UTF_8);
            // Still v1: the logic text is cached by name in ResourceMapper until clearall empties
            // the cache.
            assertEquals("v1", run("editable", "{}").getJSONObject("data").getString("value"));

            assertEquals("ok", new JSONObject(rest.getForObject("/logic/clearall", String.class)).getString("data"));
            assertEquals("v2", run("editable", "{}").getJSONObject("data").getString("value"));
        } finally {
            Files.writeString(file, original, StandardCharsets.UTF_8);
            rest.getForObject("/logic/clearall", String.class);
        }
    }

    @Test
    void sqlTemplatesAnswerRows() {
        JSONObject data = run("users", "{\"minId\": 1}").getJSONObject("data");
        JSONObject first = data.getJSONArray("rows").getJSONObject(0);
        assertEquals(3, data.getJSONArray("rows").length());
        assertEquals("a", first.getString("name"));
        // An int expected value compares against Integer 10, so the stored 10.00 must come back as
        // an Integer, not a BigDecimal.
        assertEquals(10, first.get("amount"));
        assertEquals("2024-01-02 03:04:05", first.getString("created"));

        JSONArray page2 = data.getJSONArray("page2");
        assertEquals(1, page2.length());
        assertEquals(2, page2.getJSONObject(0).getInt("id"));
        assertEquals(1, data.getJSONArray("raw").getJSONObject(0).getInt("one"));
        assertTrue(data.getString("text").contains("where id >= 1 order by id"));
    }

    @Test
    void queryTotalCountsAndSums() {
        // n counts rows and each sums column is totalled: 10.00 + 2.50 + 7.50 = 20 for minId 1.
        // For minId 2, with sums given as an object, the key total gets 2.50 + 7.50 = 10.
        JSONObject total = run("total", "{\"name\": \"users\", \"minId\": 1, \"sums\": [\"amount\"]}").getJSONObject("data");
        assertEquals(3, total.getInt("n"));
        assertEquals(20, total.get("amount"));

        total = run("total", "{\"name\": \"users\", \"minId\": 2, \"sums\": {\"total\": \"amount\"}}").getJSONObject("data");
        assertEquals(2, total.getInt("n"));
        assertEquals(10, total.get("total"));
        assertEquals(2, run("total", "{\"name\": \"ranked\", \"minId\": 2}").getJSONObject("data").getInt("n"));

        // A sums entry carrying SQL text instead of a column name is refused with this message.
        String message = run("total", "{\"name\": \"users\", \"minId\": 1, \"sums\": [\"amount) x from t_user --\"]}").getString("message");
        assertTrue(message.startsWith("sums参数不合法"), message);
    }

    @Test
    void updatesCommitAndFailedLogicRollsBack() {
        // Each update reports one row. Id 1's name becomes A, and id 2's amount goes from 2.50 to
        // 3.50, read as 350 through amount * 100.
        JSONArray counts = run("update", "{\"id\": 2, \"step\": 1}").getJSONArray("data");
        assertEquals(1, counts.getInt(0));
        assertEquals(1, counts.getInt(1));
        assertEquals("A", jdbc.queryForObject("select name from t_user where id = ?", String.class, 1));
        assertEquals(350, jdbc.queryForObject("select amount * 100 from t_user where id = ?", Integer.class, 2));

        // id 2 still holds 3.50 after the failing logic, so the update that logic made first was
        // rolled back.
        assertEquals("业务逻辑未找到: missing", run("updateThenFail", "{\"id\": 2, \"step\": 5}").getString("message"));
        assertEquals(350, jdbc.queryForObject("select amount * 100 from t_user where id = ?", Integer.class, 2));
    }

    @Test
    void logicRunsOnItsRegisteredDataSource() {
        // The row can only come from t_second, a table created only on the second data source, so
        // onSecond ran there.
        assertEquals("only-second", run("onSecond", "{}").getJSONArray("data").getJSONObject(0).getString("name"));
        ResponseEntity<String> onMaster = post("onMaster", "{}", MediaType.APPLICATION_JSON);
        assertEquals(500, onMaster.getStatusCodeValue());
    }

    @Test
    void redisValuesReachLogicAndSystemConfig() {
        // A value written straight into Redis is read both by the redis logic and by SystemConfig
        // under VERSION_ALIAS_KEY.
        redisTemplate.opsForValue().set("test@key", "from-redis");
        assertEquals("from-redis", run("redis", "{\"key\": \"test@key\"}").getJSONObject("data").getString("value"));

        redisTemplate.opsForValue().set(SystemConfig.VERSION_ALIAS_KEY, "custom");
        assertEquals("custom", systemConfig.getVersionAliasValue());
    }

    @Test
    void remoteRunCallsTheConfiguredService() {
        // The remote logic returns the called service's whole response, so code and the echoed x
        // sit one level inside data.
        JSONObject answer = run("remote", "{\"x\": 7}").getJSONObject("data");
        assertEquals(200, answer.getInt("code"));
        assertEquals(7, answer.getJSONObject("data").getInt("x"));
    }
}
