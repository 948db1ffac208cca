/*
 * Operation plugin for BOM submit that declares the header, co-product, component, quantity and
 * setup fields the operation loads, and registers three validators. The fields read by
 * CadBomOpValidate all appear in its key list, including ctrlstrategy, synctime, manuorg and
 * entryconfiguredcode.
 */
package kd.bd.macc.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class CadBomSubmitOp extends AbstractOperationServicePlugIn {

	/**
	 * 准备用户选择的字段
	 * 
	 * @param e PreparePropertysEventArgs
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Keys starting with copentry, entry, qtyentry and setupentry name fields of the BOM's row
		// collections; the others are header fields.
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("createorg");
		e.getFieldKeys().add("manuorg");
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("status");
		e.getFieldKeys().add("enable");
		e.getFieldKeys().add("type");
		e.getFieldKeys().add("group");
		e.getFieldKeys().add("ctrlstrategy");
		e.getFieldKeys().add("iscoproduct");
		e.getFieldKeys().add("yieldrate");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("version");
		e.getFieldKeys().add("replaceno");
		e.getFieldKeys().add("auxproperty");
		e.getFieldKeys().add("synctime");
		e.getFieldKeys().add("copentrytype");
		e.getFieldKeys().add("copentrymaterial");
		e.getFieldKeys().add("copentryunit");
		e.getFieldKeys().add("copentryqty");
		e.getFieldKeys().add("copentryoperation");
		e.getFieldKeys().add("copentryvaliddate");
		e.getFieldKeys().add("copentryinvaliddate");
		e.getFieldKeys().add("copentryversion");
		e.getFieldKeys().add("copentryauxproperty");
		e.getFieldKeys().add("entrytype");
		e.getFieldKeys().add("entrymaterial");
		e.getFieldKeys().add("entryunit");
		e.getFieldKeys().add("entryversion");
		e.getFieldKeys().add("entryconfiguredcode");
		e.getFieldKeys().add("entryqtytype");
		e.getFieldKeys().add("entryqtynumerator");
		e.getFieldKeys().add("entryqtydenominator");
		e.getFieldKeys().add("entryfixscrap");
		e.getFieldKeys().add("entryscraprate");
		e.getFieldKeys().add("entryvaliddate");
		e.getFieldKeys().add("entryinvaliddate");
		e.getFieldKeys().add("entryauxproperty");
		e.getFieldKeys().add("entryqty");
		e.getFieldKeys().add("qtyentrybatchstartqty");
		e.getFieldKeys().add("qtyentrybatchendqty");
		e.getFieldKeys().add("qtyentryqtynumerator");
		e.getFieldKeys().add("qtyentryqtydenominator");
		e.getFieldKeys().add("qtyentryfixscrap");
		e.getFieldKeys().add("qtyentryscraprate");
		e.getFieldKeys().add("qtyentryisstepfix");
		e.getFieldKeys().add("setupentrysetuplocation");
		e.getFieldKeys().add("setupentryqty");
	}

	/**
	 * Validators are added in this order. CadBomOpValidate checks only save, submit and audit
	 * operation keys, so it reports nothing if this plugin is bound to another operation.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CadBomOpValidate());
		e.addValidator(new CadBomSubmitValidate());

		e.addValidator(new CadBomAndRouterManuorgValidate());
	}

}
