update t_user set amount = amount + {step} where id = {id}
