/*
 * Checks at startup that every module's logic and SQL resources can be found and, for logic,
 * parsed. checkAll walks the modules from ModuleMapper, builds each module's logic.xml and sql.xml
 * paths, and hands them to checkLogicGrammar and checkSqlResource. Those two read the XML through
 * loadDocument, resolve each alias through their mapper, record error texts in the static
 * ERROR_ARRAY and return error counts. If either total is above zero, checkAll logs a banner, the
 * summary and every recorded error, then throws to stop bean creation. Otherwise it logs a success
 * banner.
 */
package com.af.v4.system.runtime.service;

import com.af.v4.system.common.expression.core.Program;
import com.af.v4.system.common.resource.core.ResourceIndexer;
import com.af.v4.system.common.resource.enums.CacheMode;
import com.af.v4.system.common.resource.enums.ResourceType;
import com.af.v4.system.common.resource.mapper.AbstractResourceMapper;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.ModuleMapper;
import com.af.v4.system.common.resource.mapper.SqlMapper;
import com.af.v4.system.plugins.core.CommonTools;
import com.af.v4.system.plugins.io.IOTools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

/**
 * 启动时对Logic和SQL资源进行强制检查
 */
@Service
public class ResCheckService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResCheckService.class);

    /**
     * Shared by both checks, so messages from every module collect here in the order found and are
     * printed together by checkAll.
     */
    private static final List<String> ERROR_ARRAY = new ArrayList<>();

    /**
     * One of these quotes is picked at random, using the first and last index as bounds, for the
     * last line of the summary.
     */
    private static final String[] sentence = {"软件开发往往是这样：最开始的90%代码占用了开始的90%的开发时间；剩下10%代码同样需要90%的开发时间。",
            "这不是一个bug，这只是一个未列出来的特性。",
            "作为一个程序员，郁闷的事情是，⾯对一个代码块，却不敢去修改。更糟糕的是，这个代码块还是⾃⼰写的。",
            "在系统测试阶段查找并修复 Bug，花费的时间和工作量是让开发者自己找 Bug 的三倍。在正式上线后查找并修复 Bug，花费的时间和工作量是系统测试阶段的十倍。因此一定要让开发者自己做单元测试。",
            "不要站着调试。站着会让你的耐心减半，而且你需要集中所有精力。",
            "测试可以发现bug的存在，但不能证明bug不存在。",
            "新系统的每个新用户都会发现一类新的Bug。",
            "修复损坏的程序的第一步就是让它不断失败。",
            "有两种方法能写出没有错误的程序；但只有第三种好用。",
            "代码写的越急，程序跑得越慢。",
            "在所有的程序错误中，80%是语法错误，剩下20%里，80%是简单的逻辑错误，再剩下4%里，80%是指针错误，只有余下的0.8%才是困难的问题。"};

    private final SqlMapper sqlMapper;

    private final ModuleMapper moduleMapper;

    private final LogicMapper logicMapper;

    public ResCheckService(SqlMapper sqlMapper, ModuleMapper moduleMapper, LogicMapper logicMapper) {
        this.sqlMapper = sqlMapper;
        this.moduleMapper = moduleMapper;
        this.logicMapper = logicMapper;
    }

    /**
     * 进行所有资源检查
     */
    @PostConstruct
    public void checkAll() {
        LOGGER.info("==================开始资源强制检查==================");
        // 获取模块资源
        Map<String, Map<String, String>> map = moduleMapper.getMap();
        // Logic and SQL errors are totalled separately so the summary can report each kind on its
        // own line.
        int grammarErrorNums = 0;
        int grammarErrorSqlNums = 0;
        // Logic is checked before SQL for each module. Paths sit under the module's path entry
        // when it exists: module user with path base gives base/user/logic.xml and
        // base/user/sql.xml, and without a path they are user/logic.xml and user/sql.xml.
        for (String module : map.keySet()) {
            // 获取模块路径
            String modulePath = map.get(module).get("path");
            // 拼装模块logic.xml路径
            String logicUrl = (modulePath == null) ? module + "/logic.xml" : modulePath + "/" + module + "/logic.xml";
            // 拼装模块sql.xml路径
            String sqlUrl = (modulePath == null) ? module + "/sql.xml" : modulePath + "/" + module + "/sql.xml";
            // 检查模块下所有的logic语法
            grammarErrorNums += checkLogicGrammar(module, logicUrl);
            // 检查模块下所有的sql资源
            grammarErrorSqlNums += checkSqlResource(module, sqlUrl);
        }
        // 根据错误数量，决定是否强制报错提醒，关闭服务器
        boolean throwError = false;
        String msg = "检查结果：";
        // Each failing kind adds its own line with its count; for example, 3 logic errors and 0
        // SQL errors add only the logic line.
        if (grammarErrorNums > 0) {
            throwError = true;
            msg += "\n * >>> Logic强制检查未通过，共有" + grammarErrorNums + "项错误";
        }
        if (grammarErrorSqlNums > 0) {
            throwError = true;
            msg += "\n * >>> SQL强制检查未通过，共有" + grammarErrorSqlNums + "项错误";
        }
        // 附加一句随机名言
        msg += "\n * >>> 至理名言：" + sentence[CommonTools.getRandomNumber(0, sentence.length - 1)];
        // Throwing from this @PostConstruct method makes Spring fail to create the bean, which
        // stops startup; the details are logged before the throw.
        if (throwError) {
            String errorWelcome = "/***\n" +
                    " * _ooOoo_\n" +
                    " * o8888888o\n" +
                    " * 88\" . \"88\n" +
                    " * (| -_- |)\n" +
                    " *  O\\ = /O\n" +
                    " * ___/`---'\\____\n" +
                    " * .   ' \\\\| |// `.\n" +
                    " * / \\\\||| : |||// \\\n" +
                    " * / _||||| -:- |||||- \\\n" +
                    " * | | \\\\\\ - /// | |\n" +
                    " * | \\_| ''\\---/'' | |\n" +
                    " * \\ .-\\__ `-` ___/-. /\n" +
                    " * ___`. .' /--.--\\ `. . __\n" +
                    " * .\"\" '< `.___\\_<|>_/___.' >'\"\".\n" +
                    " * | | : `- \\`.;`\\ _ /`;.`/ - ` : | |\n" +
                    " * \\ \\ `-. \\_ __\\ /__ _/ .-` / /\n" +
                    " * ======`-.____`-.___\\_____/___.-`____.-'======\n" +
                    " * `=---='\n" +
                    " * .............................................\n" +
                    " * 佛曰：bug泛滥，我已瘫痪！\n";
            errorWelcome += "\n * " + msg + "\n";
            LOGGER.error(errorWelcome);
            // Errors are numbered from 0 and cover all modules, with logic and SQL entries mixed
            // in the order they were recorded.
            for (int i = 0; i < ERROR_ARRAY.size(); i++) {
                StringBuilder item = new StringBuilder();
                LOGGER.error(item.append(" * ").append(i).append(". ").append(ERROR_ARRAY.get(i)).toString());
            }
            LOGGER.error("==================资源强制检查完成==================\n");
            try {
                // Waits one second before throwing; an interrupt during the wait is rethrown
                // wrapped in place of the check failure.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            throw new RuntimeException("Logic或SQL强制检查未通过，程序已强制中止，请在应用日志中查看错误详情");
        }
        // Reached only when both totals are zero.
        String successWelcome = "/***\n" +
                " *                    _ooOoo_\n" +
                " *                   o8888888o\n" +
                " *                   88\" . \"88\n" +
                " *                   (| -_- |)\n" +
                " *                    O\\ = /O\n" +
                " *                ____/`---'\\____\n" +
                " *              .   ' \\\\| |// `.\n" +
                " *               / \\\\||| : |||// \\\n" +
                " *             / _||||| -:- |||||- \\\n" +
                " *               | | \\\\\\ - /// | |\n" +
                " *             | \\_| ''\\---/'' | |\n" +
                " *              \\ .-\\__ `-` ___/-. /\n" +
                " *           ___`. .' /--.--\\ `. . __\n" +
                " *        .\"\" '< `.___\\_<|>_/___.' >'\"\".\n" +
                " *       | | : `- \\`.;`\\ _ /`;.`/ - ` : | |\n" +
                " *         \\ \\ `-. \\_ __\\ /__ _/ .-` / /\n" +
                " * ======`-.____`-.___\\_____/___.-`____.-'======\n" +
                " *                    `=---='\n" +
                " *\n" +
                " * .............................................\n" +
                " *          佛祖保佑             永无BUG\n" +
                " */";
        LOGGER.info(successWelcome);
    }

    /**
     * 检查模块下的sql资源
     *
     * @param module 模块别名
     * @param sqlUrl SQL资源地址
     * @return 错误数
     */
    private int checkSqlResource(String module, String sqlUrl) {
        // Lambdas can only capture effectively final locals, so AtomicInteger serves as a mutable
        // counter here and for i, success and error below. It stays 0 unless the callback adds to
        // it.
        AtomicInteger errorNums = new AtomicInteger();
        IOTools.getStream(sqlUrl,
                stream -> {
                    Element root = loadDocument(stream);
                    // Only direct sql children of the root are checked, and each is read through
                    // its alias attribute.
                    List<Element> sqls = root.elements("sql");
                    LOGGER.info("检查【" + module + "】模块下Sql资源映射，共 " + sqls.size() + " 个...");
                    AtomicInteger i = new AtomicInteger(1);
                    AtomicInteger success = new AtomicInteger(0);
                    AtomicInteger error = new AtomicInteger(0);
                    sqls.forEach(it -> {
                        // i starts at 1 and is read before it is increased, so the third of ten
                        // entries is labelled (3/10).
                        String index = "(" + i + "/" + sqls.size() + ")";
                        String alias = it.attribute("alias").getValue();
                        AbstractResourceMapper.CommonResource<String> commonResource = sqlMapper.getValue(alias);
                        String path = commonResource.getPath();
                        // A resource without a path is recorded as not configured, with its
                        // position label.
                        if (path == null) {
                            ERROR_ARRAY.add("Sql【" + alias + "】未配置" + index);
                            error.set(error.get() + 1);
                        } else {
                            try {
                                // The loaded text is discarded, because the call only proves the
                                // file can be read. Any RuntimeException from it is recorded as a
                                // missing file along with the path.
                                ResourceIndexer.getString(ResourceType.SQL, alias, path);
                                success.set(success.get() + 1);
                            } catch (RuntimeException e) {
                                ERROR_ARRAY.add("Sql【" + alias + "】未找到文件：" + path);
                                error.set(error.get() + 1);
                            }
                        }
                        // Advanced after every entry, whatever the outcome.
                        i.set(i.get() + 1);

                    });
                    LOGGER.info("【" + module + "】模块语法检查完成，共 " + sqls.size() + "个,正确" + success.get() + " 个,错误 " + error.get() + " 个");
                    // Adds this module's errors to the count returned to checkAll.
                    errorNums.set(errorNums.get() + error.get());
                });
        return errorNums.get();
    }

    /**
     * 加载文件
     *
     * @param stream 文件流
     * @return document根元素
     */
    private Element loadDocument(InputStream stream) {
        //建立 saxreader 对象
        SAXReader reader = new SAXReader();
        // 禁止解析外部实体
        try {
            // Turns off external general entities, external parameter entities and external DTD
            // loading. If the parser rejects a feature, the rest of this block is skipped and a
            // warning is logged, and parsing still goes on.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            LOGGER.warn("XML解析器不支持禁用外部实体", e);
        }
        //获取 根节点Element
        Document document = null;
        try {
            // A read failure only prints the stack trace and leaves document null for the
            // assertion below.
            document = reader.read(stream);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        assert document != null;
        return document.getRootElement();
    }

    /**
     * 验证模块中逻辑语法
     * 1、查询模块中所有logic
     * 2、校验logic编译
     *
     * @param module   模块别名
     * @param logicUrl 模块logic资源地址
     * @return 错误数
     */
    private int checkLogicGrammar(String module, String logicUrl) {
        AtomicInteger errorNums = new AtomicInteger();
        IOTools.getStream(logicUrl,
                stream -> {
                    Element root = loadDocument(stream);
                    // Only direct logic children are checked, each through its alias attribute.
                    List<Element> logics = root.elements("logic");
                    LOGGER.info("检查【" + module + "】模块下Logic语法，共 " + logics.size() + " 个...");
                    AtomicInteger i = new AtomicInteger(1);
                    AtomicInteger success = new AtomicInteger(0);
                    AtomicInteger error = new AtomicInteger(0);
                    // 检查期间将缓存模式临时设置成debug模式，结束后恢复
                    CacheMode originalMode = ResourceIndexer.mode;
                    ResourceIndexer.mode = CacheMode.DEBUG;
                    logics.forEach(it -> {
                        String index = "(" + i + "/" + logics.size() + ")";
                        String key = it.attribute("alias").getValue();
                        // The XML alias is the lookup key, while the load and the error messages
                        // use the alias held by the returned resource.
                        AbstractResourceMapper.CommonResource<String> commonResource = logicMapper.getValue(key);
                        String alias = commonResource.getAlias();
                        String path = commonResource.getPath();
                        if (path == null) {
                            ERROR_ARRAY.add("Logic【" + alias + "】未配置" + index);
                            error.set(error.get() + 1);
                        } else {
                            // The nested catches keep the two failures apart. A failure to load
                            // the source counts as a missing file, while a RuntimeException from
                            // parse counts as a compile error carrying the parser's message.
                            try {
                                String source = ResourceIndexer.getString(ResourceType.LOGIC, alias, path);
                                Program program = new Program(source);
                                try {
                                    program.parse();
                                    success.set(success.get() + 1);
                                } catch (RuntimeException e) {
                                    String message = e.getMessage();
                                    ERROR_ARRAY.add("Logic【" + alias + "】编译错误：" + message);
                                    error.set(error.get() + 1);
                                }
                            } catch (RuntimeException e) {
                                ERROR_ARRAY.add("Logic【" + alias + "】未找到文件：" + path);
                                error.set(error.get() + 1);
                            }
                        }
                        i.set(i.get() + 1);
                    });
                    // Restores the mode saved before the loop, once every logic of this module has
                    // been checked.
                    ResourceIndexer.mode = originalMode;
                    LOGGER.info("【" + module + "】模块语法检查完成，共 " + logics.size() + " 个,正确 " + success.get() + " 个,错误 " + error.get() + " 个");
                    // Adds this module's logic errors to the count returned to checkAll.
                    errorNums.set(errorNums.get() + error.get());
                });
        return errorNums.get();
    }

}
