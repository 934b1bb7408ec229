package kd.hr.hbp.business.service.entity.operate.imp;

import kd.bos.service.operation.Donothing;

/**
 * 空操作
 */
public class HRMPDonothingService extends Donothing {
}
