/*
 * Represents one node in a tree of tenants that is stored as XML through JAXB. Each node holds a
 * name, an id, a comment, a map from host plan names to this tenant's plan names, match conditions
 * and child tenants. beforeUnmarshal restores the parent and multitenancy links, which are not
 * written to XML. The tenant with id 0 is the host: getCucs rebuilds its map from CucPool on each
 * call, and other tenants resolve a mapping by walking up their parents. A connect counter blocks
 * delete while the tenant is referenced.
 */
package com.brirodor.server.multitenancy;

import com.elsatra.common.SysTool;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.rsc.language.ComplexMessageException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 租户.
 * 
 * 包含了本租户的各个服务计划的映射以及租户下其它子租户的信息.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Tenant {

	/**
	 * Set by the constructor or, after XML loading, copied from the enclosing object in
	 * beforeUnmarshal.
	 */
	@XmlTransient
	private Multitenancy multitenancy;
	
	/**
	 * Null for a top-level tenant; rebuilt by beforeUnmarshal because it is transient.
	 */
	@XmlTransient
	private Tenant parent;
	
	/**
	 * Count of unmatched connect calls; delete refuses while it is above zero, and disconnect
	 * stops it at zero.
	 */
	@XmlTransient
	private long connectcount;
	
	/**
	 * 租户名.
	 */
	@XmlAttribute
	private String name;
	
	/**
	 * 租户的id.
	 */
	@XmlAttribute
	private long id;
	
	/**
	 * 租户描述.
	 */
	@XmlElement
	private String comment;
	
	/**
	 * Key is the host plan name and value is this tenant's plan name. It is written as a
	 * "projects" element through CucMapAdapter and kept null rather than empty when there are no
	 * mappings.
	 */
	@XmlElement(name="projects")
	@XmlJavaTypeAdapter(CucMapAdapter.class)
	private Map<String, String> cucs;
	
	@XmlElementWrapper(name="matchconditions")
	@XmlElementRefs(@XmlElementRef(type=MatchCondition.class))
	private List<MatchCondition> matchconditions;
	
	/**
	 * Null until the first child is added.
	 */
	@XmlElementWrapper
	@XmlElementRefs(@XmlElementRef(type=Tenant.class))
	private List<Tenant> tenants;

	@SuppressWarnings("unused")
	private Tenant() {
		
	}
	
	public Tenant(Multitenancy multitenancy, long id, String name) {
		this.multitenancy = multitenancy;
		this.id = id;
		this.name = name;
	}
	
	/**
	 * JAXB callback that runs before a nested tenant is filled. A tenant inside another tenant
	 * takes that tenant as parent and inherits its multitenancy; a tenant directly under
	 * Multitenancy keeps a null parent.
	 */
	public void beforeUnmarshal(Unmarshaller u, Object parent) {
		if (parent instanceof Tenant) {
			this.parent = (Tenant)parent;
			this.multitenancy = this.parent.multitenancy;
		}
		else if (parent instanceof Multitenancy) {
			this.multitenancy = (Multitenancy) parent;
		}
	}
	
	public Multitenancy getMultitenancy() {
		return multitenancy;
	}
	
	/**
	 * Takes the tenant out of the old parent's list before adding it to the new one, so it never
	 * appears under both. Setting the same parent again does nothing; the asserts are checked only
	 * when assertions are enabled.
	 */
	public void setParent(Tenant parent) {
		assert !isHost() : "cannot set a parent for host";
		assert parent != null;
		if (parent != this.parent) {
			if (this.parent != null && this.parent.tenants != null) {
				this.parent.tenants.remove(this);
			}
			parent.addTenant(this);
			this.parent = parent;
		}
	}
	
	public Tenant getParent() {
		return parent;
	}
	
	public boolean isHost() {
		return id == 0L;
	}
	
	/**
	 * For a top-level tenant "a" with a child "b", the child's path is "/a/" and its full name is
	 * "/a/b".
	 */
	public String getPath() {
		return parent == null ? "/" : (parent.getFullName() + "/");
	}
	
	public String getFullName() {
		return getPath() + this.name;
	}
	
	public long getId() {
		return this.id;
	}
	
	public void setName(String newName) {
		this.name = newName;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void connect() {
		connectcount++;
	}
	
	public void disconnect() {
		if (connectcount > 0) 
			connectcount--;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public String getComment() {
		return this.comment;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
	
	/**
	 * 删除租户.
	 * <p>租户下如果有子租户则不允许删除,租户如果有东西连接本租户则不允许删除.
	 */
	public void delete() throws ComplexMessageException {
		// Children are checked before connections, so a tenant with both reports the sub-tenant
		// error. A tenant without a parent passes the checks but is not detached from anything.
		if (tenants == null || tenants.isEmpty()) {
			if (connectcount == 0) {
				if (parent != null) {
					parent.removeTenant(this);
				}
			}
			else {
				throw new ComplexMessageException("CltDeleteWithRefError", "the tenant is referenced by other objects");
			}
		}
		else {
			throw new ComplexMessageException("CltDeleteWithSubError", "tenant contains sub-tenants");
		}
	}
	
	/**
	 * 设置服务计划映射.
	 * 
	 * 在配置时传递进来的值为空或者空字符串将被处理为null, 此时移除该映射.
	 * @param hostCuc 查看的收集服务计划名
	 * @param tenantCuc 映射到的收集服务计划
	 */
	public void setCuc(String hostCuc, String tenantCuc) {
		// A blank value removes the mapping; removing the last entry resets the map to null.
		tenantCuc = SysTool.trim2Null(tenantCuc);
		if (tenantCuc == null) {
			if (this.cucs != null) {
				this.cucs.remove(hostCuc);
				if (this.cucs.size() == 0)
					this.cucs = null;
			}
		}
		else {
			if (this.cucs == null)
				this.cucs = new LinkedHashMap<String, String>();
			this.cucs.put(hostCuc, tenantCuc);
		}
	}
	
	/**
	 * 获取本租户,或者上层租户,对于指定服务计划的映射.
	 * 
	 * 如果自己没有相关的映射而上层有，则返回上一层的，否则返回null.
	 * 
	 * @param hostCuc 服务计划名.
	 * @return 对应的服务计划, 或null.
	 */
	public String getTenantCucForHostCuc(String hostCuc) {
		// The host maps every plan to itself. Otherwise the lookup recurses upward: if a child has
		// no entry for "p" and its parent maps "p" to "q", the result is "q". It is null if a
		// top-level non-host tenant is reached without a match.
		if (isHost())
			return hostCuc;
		else {
			Map<String, String> cucs = this.getCucs();
			String tenantCuc = cucs == null ? null : SysTool.trim2Null(cucs.get(hostCuc));
			if (tenantCuc == null) {
				Tenant parent = this.getParent();
				if (parent != null) {
					tenantCuc = parent.getTenantCucForHostCuc(hostCuc);
				}
			}
			return tenantCuc;
		}
	}
	
	/**
	 * 获取本租户的服务计划映射表.
	 * 对于主租户, 映射表由所有未被子租户使用的服务计划重新生成.
	 * @return 服务计划映射对应的map.
	 */
	public Map<String, String> getCucs() {
		// The host's map is cleared and refilled on every call, so entries made with setCuc on the
		// host do not survive. If CucPool has no names, the existing map is returned unchanged.
		if (isHost()) {
			Set<String> names = CucPool.getInstance().getAllNames();
			if (names.size() > 0) {
				if (this.cucs == null)
					this.cucs = new LinkedHashMap<String, String>();
				else
					this.cucs.clear();
				// A pool name stays on the host only when no child subtree claims it through
				// isTenantCuc.
				for (String name : names) {
					if (this.tenants != null) {
						boolean istenant = false;
						for (Tenant tenant : this.tenants) {
							if (tenant.isTenantCuc(name)) {
								istenant = true;
								break;
							}
						}
						if (!istenant)
							this.cucs.put(name, name);
					}
					else 
						this.cucs.put(name, name);
				}
			}
		}
		return this.cucs;
	}
	
	/**
	 * True if this tenant or any descendant has the name among its mapped values.
	 */
	private boolean isTenantCuc(String name) {
		if (this.isCucVisible(name))
			return true;
		if (this.tenants != null) {
			for (Tenant tenant : this.tenants) {
				if (tenant.isTenantCuc(name)) 
					return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取本租户下所有具有相同映射的子租户.
	 * @param cuc 服务计划
	 * @return 子租户列表
	 */
	public List<Tenant> getSubTenantsUsingSameCuc(String cuc) {
		List<Tenant> tenants = new ArrayList<Tenant>();
		
		// Turns a tenant plan name into the host key through this tenant's own map, falling back
		// to the given name. Children that map that key are collected depth first, each one
		// followed by its own matching descendants.
		String hostCuc = getHostCucForTenantCuc(cuc);
		if (hostCuc == null)
			hostCuc = cuc;

		Object lock = this.cucs != null ? this.cucs : this;
		synchronized (lock) {
			if (this.tenants != null) {
				for (Tenant tenant : this.tenants) {
					if (tenant.getCucs() != null && SysTool.trim2Null(tenant.getCucs().get(hostCuc)) != null) {
						tenants.add(tenant);
						tenants.addAll(tenant.getSubTenantsUsingSameCuc(hostCuc));
					}
				}
			}
		}
		return tenants;
	}

	/**
	 * Returns the first key, in insertion order, whose value equals tenantCuc. Parents are not
	 * consulted; null if there is no match or no map.
	 */
	public String getHostCucForTenantCuc(String tenantCuc) {
		if (tenantCuc != null && this.cucs != null) {
			synchronized (this.cucs) {
				for (Map.Entry<String, String> entry : this.cucs.entrySet()) {
					if (tenantCuc.equals(entry.getValue())) {
						return entry.getKey();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 判断指定的服务计划下是否可以查看到数据.
	 * @param cuc 服务计划
	 * @return 是否可见
	 */
	public boolean isCucVisible(String cuc) {
		// Compares against map values, not keys. For the host, a name that no child claims counts
		// as visible even when it is not in the pool.
		Map<String, String> cucs = this.getCucs();
		if (cucs != null) {
			if (cucs.containsValue(cuc))
				return true;
		}
		if (this.isHost()) {
			if (this.tenants != null) {
				for (Tenant tenant : this.tenants) {
					if (tenant.isTenantCuc(cuc))
						return false;
				}
			}
			return true;
		}
		else {
			return false;
		}
	}
	
	public List<Tenant> getTenants() {
		return this.tenants;
	}
	
	public void addTenant(Tenant tenant) {
		if (this.tenants == null) 
			this.tenants = new ArrayList<Tenant>();
		this.tenants.add(tenant);
	}

	public void removeTenant(Tenant tenant) {
		if (this.tenants != null)
			this.tenants.remove(tenant);
	}
	
	public List<MatchCondition> getMatchConditions() {
		return this.matchconditions;
	}
	
	/**
	 * Duplicates are not checked; getMatchCondition and removeMatchCondition act only on the first
	 * condition with a given id.
	 */
	public MatchCondition addMatchCondition(long variableId, String value) {
		MatchCondition mc = new MatchCondition();
		mc.variable_id = variableId;
		mc.value = value;
		if (this.matchconditions == null)
			this.matchconditions = new ArrayList<MatchCondition>();
		this.matchconditions.add(mc);
		return mc;
	}
	
	/**
	 * Removes only the first match and sets the list to null once it is empty.
	 */
	public void removeMatchCondition(long variableId) {
		if (this.matchconditions != null) {
			Iterator<MatchCondition> iter = this.matchconditions.iterator();
			while (iter.hasNext()) {
				if (iter.next().getVariableId() == variableId) {
					iter.remove();
					break;
				}
			}
			if (this.matchconditions.size() == 0)
				this.matchconditions = null;
		}
	}
	
	public MatchCondition getMatchCondition(long variableId) {
		if (this.matchconditions != null) {
			for (MatchCondition c : this.matchconditions) {
				if (c.getVariableId() == variableId)
					return c;
			}
		}
		return null;
	}

	/**
	 * Conditions (3,"x") and (5,"y") give "3=x&5=y"; no conditions give an empty string.
	 */
	public String getMatchConditionsAsString() {
		StringBuilder buffer = new StringBuilder();
		if (this.matchconditions != null) {
			for (MatchCondition c : this.matchconditions) {
				if (buffer.length() > 0) 
					buffer.append("&");
				buffer.append(c.getVariableId()).append("=").append(c.getValue());
			}
		}
		return buffer.toString();
	}

	@XmlRootElement(name="matchcondition")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class MatchCondition {
		@XmlAttribute
		private long variable_id;
		@XmlAttribute
		private String value;
		public long getVariableId() {
			return variable_id;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String newValue) {
			this.value = newValue;
		}
		private MatchCondition() {}
	}
	
	/**
	 * XML shape of the projects element: a list of project entries, each holding a host_name and
	 * tenant_name pair.
	 */
	private static final class CucList {
		@XmlElement(name="project")
		private List<CucMapElement> cucs;
	}
	
	private static final class CucMapElement {
		@XmlAttribute
		public String tenant_name;
		@XmlAttribute
		public String host_name;
		@SuppressWarnings("unused")
		private CucMapElement(){}
		public CucMapElement(String hostCuc, String tenantCuc) {
			this.host_name = hostCuc;
			this.tenant_name = tenantCuc;
		}
	}
	
	private static final class CucMapAdapter extends XmlAdapter<CucList, Map<String, String>> {

		@Override
		public CucList marshal(Map<String, String> m) throws Exception {
			// A null or empty map marshals to null, so no projects element is written.
			if (m != null && m.size() != 0) {
				CucList cl = new CucList();
				cl.cucs = new ArrayList<CucMapElement>(m.size());
				for (Map.Entry<String, String> entry : m.entrySet()) {
					cl.cucs.add(new CucMapElement(entry.getKey(), entry.getValue()));
				}
				return cl;
			}
			else
				return null;
		}

		@Override
		public Map<String, String> unmarshal(CucList v) throws Exception {
			// A later entry with the same host_name overwrites an earlier one; an empty list gives
			// null, matching the null-not-empty convention.
			if (v != null && v.cucs != null && v.cucs.size() != 0) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				for (CucMapElement e : v.cucs) {
					map.put(e.host_name, e.tenant_name);
				}
				return map;
			}
			else
				return null;
		}
		
	}
	
}
