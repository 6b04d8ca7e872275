package com.elsatra;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <code>MigrationObjectInputStream</code>定义以指定类映射实现对象流的类型转换输入处理。 
 * 
 * <h3>使用</h3>
 * 以下是一个简单的对象映射示例：
 * 
 * <pre><tt>
 * Object <b>deserialize</b>( byte[] data )
 * throws IOException, ClassNotFoundException
 * {
 *     final InputStream in = new ByteArrayInputStream(data);
 *     try
 *     {
 *         return new MigrationObjectInputStream(in).addMapping("Person", User.class).readObject();
 *     }
 *     finally
 *     {
 *         in.close();
 *     }
 * }
 * </tt></pre>
 * 
 */

public class MigrationObjectInputStream extends ObjectInputStream
{
    /** 流名与类映射关系。 */
    private final Map<String, Class<? extends Serializable>> mappings = new HashMap<String, Class<? extends Serializable>>();

    /**
     * 创建一个从指定的数据输入流读取对象的输入流。
     * 
     * @param in 输入流。
     * 
     * @throws IOException 发生异常
     */
    public MigrationObjectInputStream(InputStream in) throws IOException
    {
        // The stream header is read here, so a bad or empty stream fails at construction, before
        // any mapping can be added.
        super(in);
    }

    /**
     * 设置一个新的流名与类映射关系。
     * 
     * @param streamClassName 流名称。
     * @param mapClass 映射到该流的类型。
     * @return {@link MigrationObjectInputStream}
     */
    public MigrationObjectInputStream addMapping(String streamClassName, Class<? extends Serializable> mapClass)
    {
        // A second mapping for the same stream name replaces the first. Mappings must be added
        // before readObject reaches the matching class descriptor.
        this.mappings.put(streamClassName, mapClass);
        return this;
    }

    /**
     * 已映射的流名返回映射的类型，否则按缺省方式解析。
     */
    @Override
    protected Class<?> resolveClass(ObjectStreamClass v ) throws IOException, ClassNotFoundException
    {
        // This matches the exact descriptor name only, so array descriptors such as [LPerson; are
        // not remapped. The stream's serialVersionUID must still agree with the mapped class, or
        // deserialization fails.
        return(this.mappings.containsKey(v.getName())) ? mappings.get(v.getName()) : super.resolveClass(v);
    }
}
