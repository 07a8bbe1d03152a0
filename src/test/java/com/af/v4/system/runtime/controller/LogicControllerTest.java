package com.af.v4.system.runtime.controller;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class LogicControllerTest {

    @Autowired
    private MockMvc mvc;

    private ResultActions postJson(String uri, String json) throws Exception {
        return mvc.perform(post(uri).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    @Test
    void run() throws Exception {
        postJson("/logic/sum", "{\"a\": 2, \"b\": 3}").andExpect(jsonPath("$.data.value").value("5"));
        postJson("/logic/sum", "{\"a\": 10, \"b\": -4}").andExpect(jsonPath("$.data.value").value("6"));
        mvc.perform(post("/logic/echo").contentType(MediaType.TEXT_PLAIN).header("token", "t1").content("hello"))
                .andExpect(jsonPath("$.data.str").value("hello"))
                .andExpect(jsonPath("$.data.header.token").value("t1"));
        mvc.perform(get("/logic/echo?name=x")).andExpect(jsonPath("$.data.name[0]").value("x"));
        mvc.perform(post("/logic/echo").header("token", "t2")).andExpect(jsonPath("$.data.header.token").value("t2"));
        postJson("/logic/reply", "{}").andExpect(jsonPath("$.code").value(200)).andExpect(jsonPath("$.data.value").isEmpty());
        postJson("/logic/reply", "{\"reply\": {\"header\": {\"X-A\": \"b\"}, \"content\": [1, 2]}}")
                .andExpect(header().string("X-A", "b"))
                .andExpect(jsonPath("$.data[1]").value(2));
        postJson("/logic/reply", "{\"reply\": {\"status\": 200, \"data\": \"d\"}}").andExpect(jsonPath("$.data").value("d"));
        postJson("/logic/reply", "{\"reply\": {\"status\": 403, \"msg\": \"denied\"}}")
                .andExpect(jsonPath("$.code").value(403))
                .andExpect(jsonPath("$.msg").value("denied"));
    }

    @Test
    void runAsync(CapturedOutput output) throws Exception {
        postJson("/logic/async/sum", "{\"a\": 1234, \"b\": 4321}").andExpect(jsonPath("$.data").value("ok"));
        for (int i = 0; i < 50 && !output.getOut().contains("5555"); i++) {
            Thread.sleep(100);
        }
        assertThat(output.getOut()).contains("5555");
    }

    @Test
    void clearAllCache() throws Exception {
        Path file = Path.of(new ClassPathResource("modules/demo/sum.logic").getURI());
        String source = Files.readString(file);
        try {
            postJson("/logic/sum", "{\"a\": 2, \"b\": 3}").andExpect(jsonPath("$.data.value").value("5"));
            Files.writeString(file, "data.a * data.b");
            postJson("/logic/sum", "{\"a\": 2, \"b\": 3}").andExpect(jsonPath("$.data.value").value("5"));
            mvc.perform(get("/logic/clearAll")).andExpect(jsonPath("$.data").value("ok"));
            postJson("/logic/sum", "{\"a\": 2, \"b\": 3}").andExpect(jsonPath("$.data.value").value("6"));
        } finally {
            Files.writeString(file, source);
            mvc.perform(get("/logic/clearAll"));
        }
    }
}
