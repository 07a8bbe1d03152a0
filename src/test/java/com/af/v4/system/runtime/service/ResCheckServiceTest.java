package com.af.v4.system.runtime.service;

import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.ModuleMapper;
import com.af.v4.system.common.resource.mapper.SqlMapper;

import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

@ExtendWith(OutputCaptureExtension.class)
class ResCheckServiceTest {

    private static ResCheckService service(ModuleMapper modules) {
        return new ResCheckService(new SqlMapper(modules), modules, new LogicMapper(modules));
    }

    @Test
    void checkAll(CapturedOutput output) {
        ModuleMapper modules = new ModuleMapper();
        service(modules).checkAll();

        modules.getMap().put("broken", new HashMap<>());
        assertThrows(RuntimeException.class, () -> service(modules).checkAll());
        assertThat(output.getOut()).contains("broken/gone.logic", "nopath", "parsing error", "broken/gone.sql");
    }
}
